/*
 * Adds a fixed set of headers to every request sent by the HttpClient it is registered on, as
 * ApiHttpClient does for Accept-Encoding.
 */
package com.brivovan.sdk.impl.http;

import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

final class HeaderInterceptor implements HttpRequestInterceptor {

	final ApiHttpClient client;

	final Map<String, String> headers;

	HeaderInterceptor(ApiHttpClient client, Map<String, String> headers) {
		this.client = client;
		this.headers = headers;
	}

	public final void process(HttpRequest request, HttpContext context) {

		for (String headerKey : this.headers.keySet()) {
			// A header that the request already carries is kept, and the configured value is
			// skipped.
			if (!request.containsHeader(headerKey)) {
				request.addHeader(headerKey, this.headers
						.get(headerKey));
			}
		}
	}
}
