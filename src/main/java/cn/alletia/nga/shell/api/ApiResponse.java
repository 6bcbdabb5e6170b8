/*
 * Turns a raw HTTP status and body into an ApiResponse carrying the HTTP code, a success flag, a
 * ResponseState with the server code and message, and a data object. parseResponse is the only
 * method shown that fills these fields; the getters then read values out of data. success is true
 * only when the server code equals SUCCESS_CODE, or when the body has no state block at all.
 */
package cn.alletia.nga.shell.api;

import android.text.TextUtils;

import cn.alletia.nga.shell.http.DefaultHttpResponse;
import cn.alletia.nga.shell.logging.ShellLogger;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口数据响应，统一格式解析
 */
public class ApiResponse extends DefaultHttpResponse
{
	// 接口统一返回码
	private static final int SUCCESS_CODE = 2000000;
	private static final String STATE_KEY = "state";
	private static final String CODE_KEY = "code";
	private static final String MSG_KEY = "msg";
	private static final String DATA_KEY = "data";
	private static final String RESPONSE_CODE_KEY = "responseCode";
	private static final String IS_SUCCESS_KEY = "isSuccess";
	private int responseCode;
	private boolean success;
	private ResponseState state;
	private JSONObject data;

	/**
	 * 获取响应码
	 * 
	 * @return responseCode
	 */
	@Override
	public int getCode()
	{
		return responseCode;
	}

	/**
	 * set responseCode
	 * 
	 * @param responseCode
	 */
	void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	/**
	 * set State
	 *
	 * @param state
	 */
	void setState(ResponseState state)
	{
		this.state = state;
	}

	/**
	 * 获取 (ResponseState)
	 *
	 * @return ResponseState
	 */
	public ResponseState getState()
	{
		return state;
	}

	/**
	 * set success
	 * 
	 * @param success
	 */
	void setSuccess(boolean success)
	{
		this.success = success;
	}

	/**
	 * 获取 success
	 * 
	 * @return boolean
	 */
	public boolean isSuccess()
	{
		return success;
	}

	/**
	 * set data
	 * 
	 * @param result
	 */
	void setData(JSONObject result)
	{
		this.data = result;
	}

	/**
	 * 获取 json 结果数据
	 * 
	 * @return (JSONObject)
	 */
	public JSONObject getData()
	{
		return data;
	}

	/**
	 * 获取响应结果数据
	 * 
	 * @param key key值
	 * @return long
	 */
	long getLong(String key)
	{
		// data must be non-null here and in getString and getValue; a missing key gives 0, an
		// empty string and null respectively.
		return data.optLong(key, 0L);
	}

	/**
	 * 获取响应结果数据
	 * 
	 * @param key key值
	 * @return (String)
	 */
	String getString(String key)
	{
		return data.optString(key);
	}

	/**
	 * 获取 json 对象
	 * 
	 * @param key key
	 * @return (JSONObject)
	 */
	JSONObject getJsonObject(String key)
	{
		JSONObject jsonObj = null;

		if (data == null)
			return null;

		// A string holding JSON is parsed as a fallback: {"cfg":"{\"x\":1}"} yields {"x":1} for
		// key cfg. An empty string returns null, and an unparsable one is logged and also returns
		// null.
		jsonObj = data.optJSONObject(key);
		if (jsonObj == null)
		{
			String jsonStr = getString(key);
			if (TextUtils.isEmpty(jsonStr))
			{
				return null;
			}
			else
			{
				try
				{
					jsonObj = new JSONObject(jsonStr);
				}
				catch (Exception ex)
				{
					ShellLogger.errorThrowable(ex);
				}
			}
		}

		return jsonObj;
	}

	/**
	 * 获取响应结果数据
	 * 
	 * @param key key值
	 * @param <T> 类型
	 * @return 对应的值
	 */
	@SuppressWarnings("unchecked")
	<T> T getValue(String key)
	{
		return (T) data.opt(key);
	}

	/**
	 * 以 json 格式返回响应内容
	 *
	 * @return Json
	 */
	@Override
	public String toString()
	{
		JSONObject responseJson = new JSONObject();
		try
		{
			responseJson.put(RESPONSE_CODE_KEY, responseCode);
			responseJson.put(IS_SUCCESS_KEY, success);
			if (state != null)
			{
				JSONObject status = new JSONObject();
				status.put(CODE_KEY, state.code);
				status.put(MSG_KEY, state.message);
				responseJson.put(STATE_KEY, status);
			}
			// When data is null, put removes the key, so the output then has no data field.
			responseJson.put(DATA_KEY, data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return responseJson.toString();
	}

	static ApiResponse parseResponse(int responseCode, byte[] data)
	{
		ApiResponse response = new ApiResponse();
		
		// Any status other than 200, including other 2xx codes, ends here with data left null and
		// the HTTP code reused as the state code.
		if (HttpURLConnection.HTTP_OK != responseCode)
		{
			response.setResponseCode(responseCode);
			response.setSuccess(false);
			response.setState(new ResponseState(responseCode, "connection error"));
			return response;
		}
		
		try
		{
			// Decodes with the platform default charset; a null data array throws here and is
			// reported through the Throwable branch.
			String responseStr = new String(data);
			JSONObject responseJson = new JSONObject(responseStr);
			
			ResponseState state;
            // A body without state counts as a success: the whole JSON becomes data and the state
            // code is set to SUCCESS_CODE, so the comparison below is true.
            if (!responseJson.has(STATE_KEY))
            {
                state = new ResponseState(SUCCESS_CODE, "success");
                response.setResponseCode(responseCode);
                response.setSuccess(state.code == SUCCESS_CODE);
                response.setState(state);
                response.setData(responseJson);
            }
            else
            {
                JSONObject stateJson = responseJson.getJSONObject(STATE_KEY);
                // getInt and getString throw JSONException when code or msg is missing, giving the
                // wrong-data-format result. For example,
                // {"state":{"code":2000000,"msg":"ok"},"data":{"a":1}} gives success true and data
                // {"a":1}; a data value that is not an object leaves data null.
                state = new ResponseState(stateJson.getInt(CODE_KEY), stateJson.getString(MSG_KEY));
                response.setResponseCode(responseCode);
                response.setSuccess(state.code == SUCCESS_CODE);
                response.setState(state);
                response.setData(responseJson.optJSONObject(DATA_KEY));
            }
		}
		catch (JSONException e)
		{
			ShellLogger.errorThrowable(e);
			response.setResponseCode(responseCode);
			response.setSuccess(false);
			response.setState(new ResponseState(responseCode, "wrong data format:" + e.getMessage()));
		}
		catch (Throwable tw)
		{
			ShellLogger.errorThrowable(tw);
			response.setResponseCode(responseCode);
			response.setSuccess(false);
			response.setState(new ResponseState(responseCode, "unknown network exception:" + tw.getMessage()));
		}
		
		return response;
	}

	public static class ResponseState
    {
        /**
         * Package-visible so parseResponse can check code directly; only getCode is exposed
         * outside the package.
         */
        int code;
        String message;

        ResponseState(int code, String msg)
        {
            this.code = code;
            this.message = msg;
        }

        public int getCode()
        {
            return this.code;
        }

        @Override
        public String toString()
        {
            return String.format("{\"code\":%s, \"msg\":\"%s\"}", code, message);
        }
    }
}
