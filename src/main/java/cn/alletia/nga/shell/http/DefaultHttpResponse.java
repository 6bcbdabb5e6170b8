/*
 * Minimal HttpResponse that reports status code 0 and carries nothing else.
 */
package cn.alletia.nga.shell.http;

/**
 * Default http response
 */
public class DefaultHttpResponse implements HttpResponse {

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCode() {
        return 0;
    }
}
