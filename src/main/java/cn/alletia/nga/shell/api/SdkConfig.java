package cn.alletia.nga.shell.api;

/**
 * sdk shell 配置
 */
public class SdkConfig
{
	public final static String LOG_TAG = "sdk.shell.log";

	/**
	 * ApiManager appends the api name directly, with no separator.
	 */
	public static String BASE_URL = "https://api.sdkservice.example/v3/";

	// sdk flavor key
	public static String FLAVOR_KEY = "sdkFlavor";
}
