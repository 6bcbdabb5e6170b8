/*
 * Provides AES/CBC/PKCS5Padding encryption and decryption with 128-bit keys through one shared
 * instance built when the class loads. The two-argument encrypt draws a random 16-byte IV and puts
 * it in front of the ciphertext, and the two-argument decrypt splits that layout back into IV and
 * body. Both paths end in crypt, which returns null instead of throwing when the key length is
 * wrong or the cipher fails. generateKeyIv gives a fresh random key and IV pair for callers that
 * keep the IV separately.
 */
package cn.alletia.nga.shell.crypto;

import android.annotation.SuppressLint;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * Created eagerly at class load, so if the constructor throws, class initialization itself
     * fails.
     */
    private static AesCipher INSTANCE = new AesCipher();
    private SecureRandom random;
    private KeyGenerator keyGenerator;

    private static final int KEY_SIZE_BITS = 128;
    private static final int IV_LENGTH = 16;
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ALGORITHM = "AES";

    /**
     * Any provider error is rethrown as IllegalStateException carrying only the exception's text,
     * not the exception as its cause.
     */
    @SuppressLint("TrulyRandom")
    private AesCipher() {
        try {
            this.random = new SecureRandom();
            this.keyGenerator = KeyGenerator.getInstance(ALGORITHM);
            this.keyGenerator.init(KEY_SIZE_BITS, random);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public static AesCipher getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized because the SecureRandom and KeyGenerator are shared; the key is KEY_SIZE_BITS
     * / 8 = 16 bytes, the only length crypt accepts.
     */
    public synchronized KeyIv generateKeyIv() {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] key = keyGenerator.generateKey().getEncoded();
        return new KeyIv(key, iv);
    }

    // 不带 iv 时随机生成 iv，放在密文之前返回
    public byte[] encrypt(byte[] cleartext, byte[] key) {
        // Uses the same shared SecureRandom as generateKeyIv, but without synchronization.
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] encrypted = encrypt(cleartext, key, iv);
        // Null means crypt rejected the key or the cipher threw.
        if (encrypted == null) {
            return null;
        }
        // copyOf zero-extends the IV to the full length, then the ciphertext fills in after it; a
        // 5-byte cleartext pads to one 16-byte block, giving 16 + 16 = 32 bytes.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public byte[] encrypt(byte[] cleartext, byte[] key, byte[] iv) {
        return crypt(cleartext, key, iv, Cipher.ENCRYPT_MODE);
    }

    // iv 取自密文之前，见 encrypt(byte[], byte[])
    public byte[] decrypt(byte[] ciphertext, byte[] key) {
        // Input exactly 16 bytes long passes this check and leaves an empty body for the cipher.
        if (ciphertext == null || ciphertext.length < IV_LENGTH) {
            return null;
        }
        // First 16 bytes become the IV, everything after them is the body.
        return decrypt(Arrays.copyOfRange(ciphertext, IV_LENGTH, ciphertext.length), key, Arrays.copyOf(ciphertext, IV_LENGTH));
    }

    public byte[] decrypt(byte[] ciphertext, byte[] key, byte[] iv) {
        return crypt(ciphertext, key, iv, Cipher.DECRYPT_MODE);
    }

    /**
     * Returns null for an unknown mode, a key that is not exactly 16 bytes, or any exception,
     * which is only printed.
     */
    private byte[] crypt(byte[] content, byte[] key, byte[] iv, int mode) {
        byte[] decryptedData = null;
        if (mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE) {
            return decryptedData;
        }

        if (key == null || key.length != KEY_SIZE_BITS / 8) {
            return decryptedData;
        }
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Without a 16-byte IV the cipher is initialized with no parameters: in encrypt mode
            // the provider picks its own IV, which is never returned; in decrypt mode CBC init
            // throws and the result is null.
            if (iv != null && iv.length == IV_LENGTH) {
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                cipher.init(mode, skeySpec, ivSpec);
            } else {
                cipher.init(mode, skeySpec);
            }
            decryptedData = cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedData;
    }

    /**
     * Holds the arrays exactly as passed; the getters hand back those same arrays, not copies.
     */
    public static class KeyIv {
        private byte[] key;
        private byte[] iv;

        private KeyIv(byte[] key, byte[] iv) {
            this.key = key;
            this.iv = iv;
        }

        public byte[] getKey() {
            return key;
        }

        public byte[] getIv() {
            return iv;
        }

        @Override
        public String toString() {
            return "{key:" + Arrays.toString(key) + ",iv:" + Arrays.toString(iv) + "}";
        }
    }
}
