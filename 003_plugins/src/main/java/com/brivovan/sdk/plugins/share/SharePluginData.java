/*
 * Holds a share trigger's message and target package name, both empty strings by default, and
 * converts them to and from JSON with Gson, which uses the field names as keys.
 */
package com.brivovan.sdk.plugins.share;

import com.google.gson.Gson;

public class SharePluginData {

	String message = "";
	String packageName = "";

	public void setMessage(String msg) {
		this.message = msg;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getMessage() {
		return this.message;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public String toJson() {
		return (new Gson()).toJson(this);
	}

	public static SharePluginData fromJson(String data) {
		return (new Gson()).fromJson(data, SharePluginData.class);
	}

}
