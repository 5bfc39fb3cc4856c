/*
 * Converts an HTTP response into its body stream for ApiHttpClient, unwrapping gzip when the
 * server says so, and lets ApiHttpClient.checkStatus throw for error statuses before the stream is
 * returned. A response without an entity always ends in HttpStatusException with httpBadResponse.
 */
package com.brivovan.sdk.impl.http;

import com.brivovan.sdk.impl.R;
import com.brivovan.sdk.impl.error.HttpStatusException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;

final class GzipResponseHandler implements ResponseHandler {

	public final Object handleResponse(HttpResponse resp) throws IOException {
		StatusLine statusLine = resp.getStatusLine();

		int statusCode = statusLine.getStatusCode();
		HttpEntity entity = resp.getEntity();
		if (entity != null) {
			InputStream instream = entity.getContent();

			// return binary content as is.
			InputStream result = instream;

			Header contentEncoding = resp.getFirstHeader("Content-Encoding");
			// The match is exact and case-sensitive. GZIPInputStream reads the gzip header when it
			// is built, so a body flagged gzip that is not gzip fails here with an IOException.
			if (contentEncoding != null
					&& contentEncoding.getValue().equals("gzip")) {
				result = new GZIPInputStream(instream);
			}
			// For a 5xx status, checkStatus reads this decoded stream to pull out the error
			// detail.
			ApiHttpClient.checkStatus(statusCode, result, statusLine.getReasonPhrase(), null);

			return result;
		}

		throw new HttpStatusException(statusLine.getReasonPhrase(), null,
				statusCode, R.string.httpBadResponse);
	}
}
