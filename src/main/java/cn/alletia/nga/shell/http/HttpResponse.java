package cn.alletia.nga.shell.http;

/**
 * Http response interface
 */
public interface HttpResponse {


    /**
     * Get http status code
     *
     * @return http status code
     */
    public int getCode();

    public interface ResponseFactory {
        public HttpResponse create(int responseCode, byte[] bytes);
    }
}
