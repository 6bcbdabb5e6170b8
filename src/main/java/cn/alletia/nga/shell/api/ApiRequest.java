/*
 * Builds the JSON body for every API call from this object's UUID, the caller's String and JSON
 * params, and a client block from ClientParams. The client block uses the app and device info held
 * by ApiManager. The UUID also goes into the URL query, and fixed headers are set at construction.
 */
package cn.alletia.nga.shell.api;

import cn.alletia.nga.shell.device.AppInfo;
import cn.alletia.nga.shell.device.DeviceInfo;
import cn.alletia.nga.shell.http.HttpRequestImpl;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装核心request，用于集中处理统一请求参数
 */
class ApiRequest extends HttpRequestImpl
{
    static final String DATA_KEY = "data";
    private static final String ID_KEY = "id";
    private static final String CLIENT_KEY = "client";
    private final String requestId;

    // 创建ApiRequest对象时即为id赋值
    {
        // Runs before the constructor body, so the id is already set when the constructor puts it
        // into the URL.
        requestId = UUID.randomUUID().toString();
    }

    ApiRequest(String url)
    {
        super(url);
        // Adds the query with '?', so the base url must not already carry one; for example …/v3/x
        // becomes …/v3/x?id=<uuid>&sb=181228202150.
        setUrl(String.format("%s?id=%s&sb=%s", getUrl(), requestId, 181228202150L));
        addHeader("User-Agent", "SiriusNetClient-[" + System.getProperty("http.agent") + "]");
        addHeader("Accept-Encoding", "gzip");
        addHeader("X-Api-Version", "v4"); // 请求时的 http header中的 X-API-Version 传入 v4

    }

    /**
     * json 内容为{"id":"requestId", "key-1":value-1,"key-x":value-x..., "client":{}}
     *
     * @return JsonStr
     */
    @Override
    public String toString()
    {
        JSONObject requestParams = new JSONObject();

        try
        {
            requestParams.put(ID_KEY, requestId);

            // Params are written after id, so a param named "id" replaces the UUID, and client is
            // written last, overriding any param of that name. Values of other types, such as
            // numbers or booleans, are dropped.
            for (Map.Entry<String, Object> entry : getParams().entrySet())
            {
                if (entry.getValue() instanceof String ||
                    entry.getValue() instanceof JSONObject ||
                    entry.getValue() instanceof JSONArray)
                {
                    requestParams.put(entry.getKey(), entry.getValue());
                }
            }

            AppInfo appStatus = ApiManager.getInstance().getAppStatus();
            DeviceInfo deviceStatus = ApiManager.getInstance().getDeviceStatus();

            requestParams.put(CLIENT_KEY, ClientParams.buildClientParams(appStatus, deviceStatus));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return requestParams.toString();
    }

    @Override
    public byte[] getBody()
    {
        // Rebuilds the JSON on each call, so client fields such as the time value differ between
        // calls; the bytes use the platform default charset.
        return toString().getBytes();
    }
}
