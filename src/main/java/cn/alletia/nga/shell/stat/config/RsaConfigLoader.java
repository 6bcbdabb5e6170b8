/*
 * Loads a key/value config from a file whose lines are Base64 RSA ciphertexts, decrypting each
 * with the embedded public key and keeping the pairs in a static map that getConfig returns.
 * loadConfigFile fills the map and reports success, and callers then read it. The map stays null
 * until a file has passed the existence check.
 */
package cn.alletia.nga.shell.stat.config;

import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Scanner;

import javax.crypto.Cipher;

import cn.alletia.nga.shell.util.IoUtils;

public class RsaConfigLoader {
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsFpFM2aVmnxBWfxjjUHxzuE01CM/Fm19N9XdEr0IHMcORDXv3jymhS7r5/R6jXy28ou75jSMwCwClwqt+qm/DnYyFjQOrfw1ohQIME1fjID9Q8l1HeGtR6ultx0WhuXYkNL3jIKYV41XMX5p5Uj6LvLR17Z4pmUulAC/Issy98C7FNsHHeZPQ4UkK8gh2vaifAzfMjyGahXc5r5Ke4rT0LZBNro+y7mE8zXDqTFOHl0pI3U0O/CJyCh/238ZmH1iRiVwUw8X1tdGkPpmXrWWSMG9VnEKiOsnW2NK5AVsOhvoFSxVtydsH+9omx5yPhRUL34aZrDKVJhxDNurOU5oCQIDAQAB";
    private static HashMap<String, String> configMap;

    // Every line not starting with '#' is a Base64, RSA-encrypted "key=value" pair.
    public static boolean loadConfigFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.isFile() || !file.exists()) {
            return false;
        }
        Scanner scanner = null;
        try {
            scanner = new Scanner(file);
            // The map is replaced only after the file checks pass. If a line fails to decrypt,
            // false is returned, but the map keeps the pairs read so far.
            configMap = new HashMap<>();
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (!line.startsWith("#")) {
                    // Splits on the first '=' only, so "url=a=b" gives key url and value a=b.
                    // Lines with no '=' are dropped.
                    String[] item = decryptLine(line).split("=", 2);
                    if (item.length == 2) {
                        configMap.put(item[0], item[1]);
                    }
                }
            }
            return true;
        } catch (Throwable th) {
            return false;
        } finally {
            IoUtils.closeQuietly(scanner);
        }
    }

    public static HashMap<String, String> getConfig() {
        return configMap;
    }

    /**
     * Decrypts with the public key under PKCS#1 padding, rebuilding the key and cipher on each
     * call. Being synchronized, lines are decrypted one at a time.
     */
    private static synchronized byte[] rsaDecrypt(byte[] srcBytes) throws Exception {
        byte[] decoded = Base64.decode(PUBLIC_KEY, Base64.NO_WRAP);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decoded);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(keySpec));
        return cipher.doFinal(srcBytes);
    }

    private static String decryptLine(String line) throws Exception {
        return new String(rsaDecrypt(Base64.decode(line.getBytes("UTF-8"), Base64.NO_WRAP)));
    }
}
