/*
 * Asks the API server whether an app key is valid for a package and SDK version. checkAppKey sends
 * the three values as query parameters of a GET through ApiHttpClient, reads the body as UTF-8
 * text with InputStreams and lets Gson map it onto AppCheckResponse. Error statuses reach the
 * caller as the exceptions checkStatus throws.
 */
package com.brivovan.sdk.impl.http;

import com.google.gson.Gson;
import com.brivovan.sdk.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppKeyChecker {
	private static final Logger logger = new Logger(AppKeyChecker.class);
	
	public static AppCheckResponse checkAppKey(String appKey, String app_pkg, String sdkVersion) throws IOException {
		logger.d("Check app key for app key = ", appKey, "app_pkg = ", app_pkg, "sdkVersion = ", sdkVersion);

		Map<String, String> params = new HashMap<String, String>();
	    params.put("app_id", appKey);
	    params.put("pkg_name", app_pkg);
	    params.put("sdk_version", sdkVersion);
		String url = "/android/apps/check";
		
		ApiHttpClient client = new ApiHttpClient();
		String requestUrl = url;
		// Relative paths are resolved against the API base address; the system property
		// brivovan.api.base points it elsewhere
		if (!url.toLowerCase(Locale.US).startsWith("http://") && !url.toLowerCase(Locale.US).startsWith("https://")) {
			requestUrl = System.getProperty("brivovan.api.base", "https://api-server.example/api") + url;
		}
		logger.d("Sending request with url = ", requestUrl);
		logger.d("Sending request with params = ", params);
		String jsonString = InputStreams.readToString(client.get(requestUrl, params));
		
		// An empty body, which readToString also returns after a read error, makes Gson return
		// null rather than throw.
		AppCheckResponse response = new Gson().fromJson(jsonString, AppCheckResponse.class);
		
        return response;
	}	
}
