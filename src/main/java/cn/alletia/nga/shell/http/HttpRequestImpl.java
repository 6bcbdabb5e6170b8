/*
 * Mutable request description that starts as POST with a 5000 connect timeout, a 10000 read
 * timeout and autoClose on. Headers and parameters live in private HashMaps. The getters return
 * unmodifiable views built once in the constructor, so callers see later additions but cannot
 * change the maps. Parameters may be strings, JSON objects or JSON arrays, and getFullUrl turns
 * only the string ones into query parameters.
 */
package cn.alletia.nga.shell.http;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequestImpl implements HttpRequest {
    private HttpMethod method;

    private String url;

    private int priority;

    private boolean autoClose = true;

    private Map<String, String> headers = new HashMap<String, String>();

    private Map<String, Object> params = new HashMap<String, Object>();

    /**
     * Read-only view over headers rather than a copy, so it reflects every later addHeader.
     */
    private Map<String, String> unmodifiableHeaders;

    private Map<String, Object> unmodifiableParams;

    private int connectTimeout = 5000;
    private int readTimeout = 10000;

    /**
     * The views are created here once, before any add call, and never rebuilt.
     */
    public HttpRequestImpl(String url) {
        unmodifiableHeaders = Collections.unmodifiableMap(headers);
        unmodifiableParams = Collections.unmodifiableMap(params);
        this.url = url;
        this.method = HttpMethod.POST;
    }

    @Override
    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public byte[] getBody() {
        return new byte[0];
    }

    @Override
    public Map<String, String> getHeaders() {
        return unmodifiableHeaders;
    }

    @Override
    public Map<String, Object> getParams() {
        return unmodifiableParams;
    }

    @Override
    public void addHeader(String key, String value) {
        // A null or empty name or value is dropped silently, and a repeated name replaces the
        // earlier value.
        if (!(TextUtils.isEmpty(key) || TextUtils.isEmpty(value))) {
            headers.put(key, value);
        }
    }

    @Override
    public void addJsonParam(String key, JSONObject value) {
        params.put(key, value);
    }

    @Override
    public void addJsonParam(String key, JSONArray value) {
        params.put(key, value);
    }

    @Override
    public void addParam(String key, String value) {
        // Shares one map with both addJsonParam overloads, so a string and a JSON value under the
        // same key replace each other.
        params.put(key, value);
    }

    @Override
    public String getFullUrl() {
        String fullUrl = "";
        // With no parameters the stored URL is returned as it is, without being parsed.
        if (getParams().isEmpty()) {
            fullUrl = getUrl();

        } else {
            Uri.Builder builder = Uri.parse(getUrl()).buildUpon();

            // only string parameters become query parameters
            for (Map.Entry<String, Object> param: getParams().entrySet()) {
                if (param.getValue() instanceof String) {
                    builder.appendQueryParameter(param.getKey(), (String ) param.getValue());
                }
            }

            fullUrl = builder.build().toString();
        }

        return fullUrl;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }

    @Override
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Defaults to 0 when setPriority is never called.
     */
    @Override
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public boolean isAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

}
