/*
 * Holds the music a plugin instance will play, stored as a JSON string. toJson writes all four
 * fields and fromJson rebuilds the object from such a string.
 */
package com.brivovan.sdk.plugins.music;

import com.google.gson.Gson;

/**
 * The chosen music, serialized with Gson. The field names are the JSON keys, so renaming them
 * breaks stored configs. Type 0 is a bundled raw resource played by resId, type 1 a file played
 * by path.
 */
public class MusicPluginData {

	private String title;
	private String path;
	private int resId;
	private int type;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return this.path;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public int getResId() {
		return this.resId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	public String toJson() {
		// A new Gson each call; with default settings, null fields such as an unset path are left
		// out of the JSON.
		return (new Gson()).toJson(this);
	}

	public static MusicPluginData fromJson(String data) {
		// Keys missing from the JSON keep their Java defaults, so a config without type reads as
		// 0, a bundled raw resource.
		return (new Gson()).fromJson(data, MusicPluginData.class);
	}

}
