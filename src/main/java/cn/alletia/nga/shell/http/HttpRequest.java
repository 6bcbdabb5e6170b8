package cn.alletia.nga.shell.http;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Http request
 */
public interface HttpRequest {

    enum HttpMethod {
        /**
         * GET
         */
        GET,
        /**
         * POST
         */
        POST

    }

    /**
     * Sets the connect timeout.
     * @param timeout
     */
    public void setConnectTimeout(int timeout);

    public void setReadTimeout(int timeout);

    public void setUrl(String url);

    /**
     * Add a parameter to request.
     *
     * @param key   The parameter name
     * @param value The parameter value
     */
    public void addParam(String key, String value);

    /**
     * Add a parameter to request.
     * Represents an object in JSON format
     *
     * @param key   The parameter name
     * @param value The parameter value
     */
    public void addJsonParam(String key, JSONObject value);

    /**
     * Add a parameter to request.
     * Represents an array in JSON format
     *
     * @param key   The parameter name
     * @param value The parameter value
     */
    public void addJsonParam(String key, JSONArray value);

    /**
     * Add request header
     * Note: Overwrites any existing key whose names are the same.
     *
     * @param name  header name
     * @param value header value
     */
    public void addHeader(String name, String value);

    /**
     * Get http method of request
     */
    public HttpMethod getMethod();

    /**
     * Return the request URL.
     */
    public String getUrl();

    /**
     * @return the request URL with the string parameters appended as query parameters.
     */
    public String getFullUrl();

    public Map<String, String> getHeaders();

    public Map<String, Object> getParams();

    public byte[] getBody();

    public int getPriority();


    public int getConnectTimeout();

    public int getReadTimeout();

    public boolean isAutoClose();

    /**
     * @return the object to string.
     */
    public String toString();
}
