/*
 * A lazily created singleton that is the entry point for API calls, holding one ApiClient and the
 * latest AppInfo and DeviceInfo. Both request methods build an ApiRequest for BASE_URL plus the
 * api path and put params under "data". The async method delegates to the client's pool, and the
 * sync method runs on the calling thread. ApiRequest reads the stored app and device info each
 * time it builds a body, so they must be set before requests are sent.
 */
package cn.alletia.nga.shell.api;

import cn.alletia.nga.shell.device.AppInfo;
import cn.alletia.nga.shell.device.DeviceInfo;
import cn.alletia.nga.shell.http.HttpRequest;
import cn.alletia.nga.shell.http.HttpResponse;
import cn.alletia.nga.shell.http.RequestExecutor;

import org.json.JSONObject;

public class ApiManager
{
    /**
     * Volatile so that values set on one thread are seen by pool threads that build request
     * bodies.
     */
    private volatile AppInfo appStatus;
    private volatile DeviceInfo deviceStatus;
    private RequestExecutor apiClient = new ApiClient();

    public static ApiManager getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    public AppInfo getAppStatus()
    {
        return appStatus;
    }

    public void setAppStatus(AppInfo appStatus)
    {
        this.appStatus = appStatus;
    }

    public DeviceInfo getDeviceStatus()
    {
        return deviceStatus;
    }

    public void setDeviceStatus(DeviceInfo deviceStatus)
    {
        this.deviceStatus = deviceStatus;
    }

    private ApiManager()
    {

    }

    /**
     * INSTANCE is created when getInstance first touches this holder class, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class SingletonHolder
    {
        private static final ApiManager INSTANCE = new ApiManager();
    }

    /**
     * 异步执行请求
     *
     * @param api 接口标识
     * @param params 请求参数
     * @param callBack 结果处理
     */
    public void requestAsync(String api, JSONObject params, RequestExecutor.ResponseListener callBack)
    {

        // 拼接请求地址
        String apiUrl = String.format("%s%s", SdkConfig.BASE_URL, api);
        // 构造request
        HttpRequest request = new ApiRequest(apiUrl);
        // 设置参数
        request.addJsonParam(ApiRequest.DATA_KEY, params);
		apiClient.executeAsync(request, callBack);
    }

    /**
     * 同步执行请求
     *
     * @param api 接口标识
     * @param params 请求参数
     * @return ApiResponse
     */
    public HttpResponse requestSync(String api, JSONObject params)
    {
        // 拼接请求地址
        String apiUrl = String.format("%s%s", SdkConfig.BASE_URL, api);
        // 构造request
        HttpRequest request = new ApiRequest(apiUrl);
        // 设置参数
        request.addJsonParam(ApiRequest.DATA_KEY, params);

        HttpResponse response = null;
        try
        {
            // Blocks the caller, since execute runs the request on this thread. The result is null
            // when the request failed, the reply was not an ApiResponse, or get threw; such
            // exceptions are discarded.
            response = apiClient.execute(request).get();
        }
        catch (Exception e)
        {
        }
        return response;
    }
}
