/*
 * Two-way byte transform for request and response payloads; either direction may throw.
 */
package cn.alletia.nga.shell.http;

/**
 * @hide
 */
public interface PayloadCipher
{
    public byte[] encrypt(byte[] content) throws Exception;
    public byte[] decrypt(byte[] content) throws Exception;
}
