/*
 * Checks whether the APK at a given path is signed with one expected certificate. It reads the
 * archive's first signature through PackageManager, takes the MD5 of that signature's character
 * form, and compares the result as text with a constant stored Base64-encoded. Any failure,
 * including an empty path or an unreadable archive, yields false.
 */
package cn.alletia.nga.shell.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import cn.alletia.nga.shell.logging.ShellLogger;
import cn.alletia.nga.shell.util.Md5Utils;

public class SignatureVerifier {

    /**
     * Base64 form of the expected MD5 text; decoded on every verify call.
     */
    private final String EXPECTED_SIGNATURE = "NDgwZmJhZTBkMWE0M2JiYWU1OWFkMWYzZTExMjkyZjU=";

    private String signatureCache;
    private String apkPath;

    public SignatureVerifier(String apkPath) {
        this.apkPath = apkPath;
    }

    public boolean verify(Context context) {
        boolean valid = false;
        try {
            if (!TextUtils.isEmpty(apkPath)) {
                byte[] bytes = readApkSignature(context, apkPath);
                // A null signature from readApkSignature makes this throw, which the catch below
                // turns into false.
                String sign = new String(bytes);
                String expectedSignature = new String(Base64.decode(EXPECTED_SIGNATURE, Base64.DEFAULT));
                if (TextUtils.equals(expectedSignature, sign)) {
                    valid = true;
                }
            }
        } catch (Exception ignored) {
        }
        return valid;
    }

    private byte[] readApkSignature(Context ctx, String path) {
        byte[] bytes = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            // Only the first signature is compared, so with several signers only the first one
            // counts.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            if (signs != null && signs.length > 0) {
                Signature s = signs[0];
                // The MD5 text is turned into bytes with the default charset and turned back into
                // a String in verify for comparison.
                bytes = Md5Utils.md5(s.toCharsString()).getBytes();
            }
        } catch (Throwable e) {
            ShellLogger.warnThrowable(e);
        }
        return bytes;
    }
}
