/*
 * Checked exception for cryptographic failures, with an optional message.
 */
package cn.alletia.nga.shell.crypto;

public class CryptoException extends Exception {
    private static final long serialVersionUID = 1L;

    public CryptoException() {
        super();
    }

    public CryptoException(String message) {
        super(message);
    }
}
