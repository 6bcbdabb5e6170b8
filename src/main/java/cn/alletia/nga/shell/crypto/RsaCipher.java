package cn.alletia.nga.shell.crypto;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCipher {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * 用服务端的 X.509 公钥加密数据
     *
     * @param data 明文，如 AES 的 key 和 iv
     * @param publicKey X.509 编码的公钥
     * @return 密文
     */
    public static byte[] encrypt(byte[] data, byte[] publicKey) throws Exception {
        // PKCS#1 padding caps the data at key bytes minus 11. For a 2048-bit key that is 245
        // bytes, and longer input throws.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE,
                KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
        return cipher.doFinal(data);
    }
}
