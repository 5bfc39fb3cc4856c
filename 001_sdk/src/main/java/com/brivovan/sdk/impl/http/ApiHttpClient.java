/*
 * Fetches a URL with HTTP GET and returns the response body as a stream, or throws an SDK
 * exception chosen from the status code. get uses a SecureHttpClient for URLs starting with
 * "https" and a plain DefaultHttpClient otherwise. It adds a gzip Accept-Encoding header through
 * HeaderInterceptor, appends params as a query string and passes the request to execute. execute
 * runs the response through the response handler, which decodes the body and calls checkStatus;
 * execute also calls checkStatus itself when the client reports a protocol error.
 */
package com.brivovan.sdk.impl.http;

import com.brivovan.sdk.impl.R;
import com.brivovan.sdk.impl.error.DetailedApiException;
import com.brivovan.sdk.impl.error.HttpStatusException;
import com.brivovan.sdk.impl.error.ServerException;
import com.brivovan.sdk.impl.error.TransportException;
import com.brivovan.sdk.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class ApiHttpClient {
	private static final Logger logger = new Logger(ApiHttpClient.class);
	/**
	 * Turns a response into the body stream; the public constructor always supplies a
	 * GzipResponseHandler.
	 */
	private final ResponseHandler responseHandler;

	private ApiHttpClient(ResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}

	public ApiHttpClient() {
		this(new GzipResponseHandler());
	}

	public final InputStream get(String url, Map<String, String> params) throws IOException {
		DefaultHttpClient httpClient;
		// A new client is built on every call, so no connection or interceptor state carries over
		// between requests.
		if (url.startsWith("https")) {
			logger.d("Using secure http client");
			httpClient = new SecureHttpClient();
		} else {
			httpClient = new DefaultHttpClient();
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept-Encoding", "gzip");

		// The map always holds the one gzip entry at this point, so the interceptor is always
		// added.
		if (headers.size() > 0) {
			httpClient.addRequestInterceptor(new HeaderInterceptor(this,
					headers));
		}

		StringBuffer buffer = new StringBuffer(url);

		if (params != null && params.size() > 0) {
			buffer.append("?");
			for (String key : params.keySet()) {
				buffer.append(key);
				buffer.append("=");
				buffer.append(params.get(key));
				buffer.append("&");
			}
			buffer.deleteCharAt(buffer.length() - 1);
		}

		return execute(httpClient, new HttpGet(buffer.toString()));
	}

	/**
	 * Returns the handler's stream for a normal response. On a ClientProtocolException it takes
	 * the raw entity stream, if there is one, and reads the status only from an
	 * HttpResponseException. Otherwise the status stays -1, which matches no branch in
	 * checkStatus, so the call returns that stream, possibly null, without throwing.
	 */
	private InputStream execute(HttpClient httpClient, HttpRequestBase request) throws IOException {
		InputStream inputStream = null;
		HttpResponse response = null;
		try {
			response = httpClient.execute(request);

			inputStream = (InputStream) responseHandler
					.handleResponse(response);

		} catch (ClientProtocolException ex) {
			int statusCode = -1;
			if (response != null
					&& (response.getEntity() != null)) {
				try {
					// Reading the raw body is best effort; a failure leaves inputStream null, and
					// a 5xx status then takes checkStatus's no-body path.
					inputStream = response.getEntity().getContent();
				} catch (Exception ignored) {
				}
			}

			if (ex instanceof HttpResponseException) {
				statusCode = ((HttpResponseException) ex).getStatusCode();
			}
			checkStatus(statusCode, inputStream, null, ex);

		}
		return inputStream;
	}

	/**
	 * Returns normally for 200 and for any code no branch covers, such as 204 or -1. Branch order
	 * matters: 401 is tested before the 400–499 range, so it gets TransportException, while
	 * 402–499 get the same HttpStatusException as 400.
	 */
	static void checkStatus(int statusCode, InputStream inputStream,
			String message, Exception cause) throws IOException {
		if (statusCode == HttpURLConnection.HTTP_OK) {
			return;
		} else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new TransportException(message, cause, statusCode,
					R.string.emailPasswordCredentialsRejected);
		} else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
			throw new HttpStatusException(message, cause, statusCode,
					R.string.httpBadRequest);
		} else if (statusCode > HttpURLConnection.HTTP_BAD_REQUEST
				&& statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
			throw new HttpStatusException(message, cause, statusCode,
					R.string.httpBadRequest);
		} else if (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE
				&& statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
			throw new ServerException(message, cause, statusCode,
					R.string.cannotRetrieveServerVersion);
		} else if (statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {

			// The lines are joined without their line breaks, so the whole body becomes one string
			// that the pattern can match end to end. Example: "...uncaught throw `timeout' in
			// handler" gives the detail "timeout"; with no match the detail stays "Server Internal
			// Error".
			if (inputStream != null) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						inputStream));
				StringBuffer msg = new StringBuffer();
				String line = null;
				try {
					while ((line = in.readLine()) != null) {
						msg.append(line);
					}
				} catch (IOException ne) {
					// A read failure keeps the text collected so far.
					logger.e("Error reading error message.", cause);
				}

				logger.e("Error", msg.toString());
				String tmp = msg.toString();
				Pattern pattern = Pattern
						.compile("^.*uncaught throw `(.*)'.*$");
				String errorDetailedMessage = "Server Internal Error";
				Matcher matcher = pattern.matcher(tmp);
				if (matcher.matches()) {
					errorDetailedMessage = matcher.group(1);
				}
				throw new DetailedApiException(message, cause, statusCode,
						R.string.httpServerInternalError, errorDetailedMessage);
			} else {
				throw new ServerException(message, cause, statusCode,
						R.string.cannotRetrieveServerVersion);
			}

		}
	}
}
