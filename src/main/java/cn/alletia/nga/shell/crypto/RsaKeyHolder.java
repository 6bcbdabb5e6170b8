/*
 * Holds an RSA public key parsed from a "version|Base64 key" string and encrypts bytes with it,
 * returning raw or Base64 output. The lazily created singleton parses the static keyInfo once in
 * its constructor, so setKeyInfo only matters if called before getInstance is first used; later
 * keys go through loadPublicKey. Encryption goes to RsaCipher with whatever bytes the last
 * successful parse left in publicKeyBytes.
 */
package cn.alletia.nga.shell.crypto;

import android.text.TextUtils;

import cn.alletia.nga.shell.logging.ShellLogger;

public class RsaKeyHolder {
    /**
     * Version 0 followed by the Base64 public key, in the layout parseKeyInfo expects.
     */
    private static final String DEFAULT_KEY_INFO = "0|MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC0Qa8oOn9Vc9phKwngIaY/E2pjKP5OcKr+2YgRxSTIuh/yVrLf+zeL7nXZT3kUpLZRKWuXWWaU2DcFEHWqkCaJzXGgrGIoaaDqES5NwLtLdo20jJKJxdpoezpFjSRB2AnSQwRZf3m0TlYc/rxhOy3JXsHXdI6ujdESl1Zjjncz/wIDAQAB";

    private static class InstanceHolder {
        private static final RsaKeyHolder INSTANCE = new RsaKeyHolder();
    }

    /**
     * Static, and read only when the singleton is constructed.
     */
    private static String keyInfo = DEFAULT_KEY_INFO;
    public byte[] publicKeyBytes;
    /**
     * Stays -1 until a parse succeeds.
     */
    public int keyVersion = -1;
    private boolean keyParsed = false;


    public static RsaKeyHolder getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private RsaKeyHolder() {
        loadDefaultKey();
    }

    public static void setKeyInfo(String keyInfo) {
        RsaKeyHolder.keyInfo = keyInfo;
    }

    public boolean loadPublicKey(String rsaPublicKey) {
        return parseKeyInfo(rsaPublicKey);
    }

    public boolean isKeyParsed() {
        return keyParsed;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    /**
     * If no key has ever parsed, publicKeyBytes is null and that null goes to RsaCipher.
     */
    public byte[] encrypt(byte[] bytes) throws Exception {
        return RsaCipher.encrypt(bytes, publicKeyBytes);
    }

    public String encryptToBase64(byte[] bytes) throws Exception {
        return ByteUtil.encodeBase64(encrypt(bytes));
    }

    public String encryptStringToBase64(String string) throws Exception {
        // Encodes the string as UTF-8 before encrypting.
        byte[] bytes = string.getBytes("utf-8");
        return ByteUtil.encodeBase64(encrypt(bytes));
    }

    private void loadDefaultKey() {
        parseKeyInfo(keyInfo);
    }

    // keyInfo格式: 版本号|Base64公钥
    private boolean parseKeyInfo(String keyInfo) {
        // Null or empty input is rejected without touching any state.
        if (TextUtils.isEmpty(keyInfo)) {
            return false;
        }

        try {
            // A missing '|' or a non-numeric version lands in the catch and returns false;
            // keyParsed is never reset, so an earlier success still reports true.
            String[] s = keyInfo.split("\\|");
            keyVersion = Integer.parseInt(s[0]);
            publicKeyBytes = ByteUtil.decodeBase64(s[1]);
            keyParsed = true;
            return true;
        } catch (Exception e) {
            ShellLogger.error("解析公钥失败，keyInfo:" + keyInfo);
            return false;
        }
    }
}
