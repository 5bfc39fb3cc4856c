/*
 * Holds the status string that Gson fills in from the app key check reply.
 */
package com.brivovan.sdk.impl.http;

public class AppCheckResponse {
	private String status;
	
	public final String getStatus() {
		return status;
	}
}
