/*
 * Writes and checks a ".verify" file inside a directory, holding the MD5 of the value getApkCode
 * derives from the directory's ".apk" files. UpdateManager writes it for the stable directory
 * after relinking and checks it for a patch directory before installing. Checking passes only when
 * the stored hash matches the recomputed one and the fixed loader apk in the same directory passes
 * SignatureVerifier.
 */
package cn.alletia.nga.shell.verify;

import android.content.Context;

import cn.alletia.nga.shell.plugin.SignatureVerifier;
import cn.alletia.nga.shell.util.FilePath;
import cn.alletia.nga.shell.util.FileUtils;
import cn.alletia.nga.shell.util.IoUtils;
import cn.alletia.nga.shell.util.Md5Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class VerifyHelper {
    private FilePath rootFile = null;

    public VerifyHelper(String rootPath) {
        this.rootFile = new FilePath(rootPath);
    }

    /**
     * 在本地目录中创建md5校验文件
     * @param verifyCode 需要校验的val
     */
    public boolean writeVerifyFile(long verifyCode) {
        FileOutputStream fos = null;
        boolean ret = false;
        FilePath tmpFile = rootFile.copy().append(".verify");
        try {
            fos = new FileOutputStream(tmpFile.getRelativePath());
            // The decimal text of the code is hashed and written without a newline, so readLine in
            // checkVerifyFile gets the whole value.
            String tmpCode = Md5Utils.md5(String.valueOf(verifyCode));
            fos.write(tmpCode.getBytes());
            ret = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(fos);
        }

        return ret;
    }

    /**
     * 校验补丁文件及其中的插件
     */
    public boolean checkVerifyFile(Context context) {
        boolean success = false;
        InputStreamReader reader = null;
        BufferedReader br = null;
        FilePath verifyFile = rootFile.copy().append(".verify");
        File vf = new File(verifyFile.getRelativePath());
        // 读取当前目录中的校验值
        if(vf.exists()){
            try {
                reader = new InputStreamReader(new FileInputStream(vf));
                br = new BufferedReader(reader);
                String line = br.readLine();
                // Any change to the apk files that alters getApkCode's value since the file was
                // written makes this comparison fail.
                success = Md5Utils.md5(String.valueOf(getApkCode())).equals(line);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(br);
                IoUtils.closeQuietly(reader);
            }
        }

        // 校验文件失败
        if (!success) {
            return false;
        }

        // 校验插件
        FilePath pluginFile = rootFile.copy().append("cn.alletia.adpsdk.loader.apk");
        SignatureVerifier verifier =
                new SignatureVerifier(pluginFile.getRelativePath());

        return verifier.verify(context);
    }

    public long getApkCode() {
        // The value comes from FileUtils.getLatestModified over the root directory, restricted to
        // the ".apk" suffix.
        return FileUtils.getLatestModified(rootFile.getRelativePath(), ".apk");
    }
}
