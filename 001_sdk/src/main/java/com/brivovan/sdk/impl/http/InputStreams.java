/*
 * Reads a whole stream into a String decoded as UTF-8, for callers such as AppKeyChecker that
 * parse the text as JSON.
 */
package com.brivovan.sdk.impl.http;

import com.brivovan.sdk.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public abstract class InputStreams {
	private static final Logger logger = new Logger(InputStreams.class);

	/**
	 * Returns "" for a null stream or any read failure; text read before a failure is dropped,
	 * since jsonString is set only after the loop. A non-null stream is closed on every path.
	 */
	protected static String readToString(InputStream inputStream) {
		String jsonString = "";
		if (inputStream != null) {
			final Writer writer = new StringWriter();
			final char[] buffer = new char[1024];
			try {
				final Reader reader = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}

				jsonString = writer.toString();
			} catch (Exception e) {
				logger.e("Unknown error parsing input stream.", e);
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.e("Ignoring Error closing input stream", e);
				}
			}

		}

		return jsonString;

	}
}
