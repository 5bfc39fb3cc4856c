/*
 * Lists the audio files that the MediaStore knows on external storage, sorted by title key, as
 * MusicPluginData entries of type 1 that carry a title and a file path. Unmounted storage or a
 * null cursor yields an empty list, never null.
 */
package com.brivovan.sdk.plugins.music;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MusicManager {

	private Context context;

	public MusicManager(Context context) {
		this.context = context;
	}

	public List<MusicPluginData> getMusicListFromSdcard() {
		List<MusicPluginData> musicList = new ArrayList<MusicPluginData>();
		if (!isSdcardExist())
			return musicList;
		ContentResolver resolver = context.getContentResolver();
		String[] projection = { android.provider.MediaStore.Audio.Media.TITLE,
				android.provider.MediaStore.Audio.Media.DATA };
		Cursor cursor = resolver.query(
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				projection, null, null,
				android.provider.MediaStore.Audio.Media.TITLE_KEY);
		if (cursor == null)
			return musicList;
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop adds
		// nothing.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			MusicPluginData music = new MusicPluginData();
			music.setTitle(cursor.getString(cursor
					.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE)));
			music
					.setPath(cursor.getString(cursor
							.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA)));
			// Type 1 makes MediaManager open the entry by its path rather than as a raw resource.
			music.setType(1);
			musicList.add(music);
			cursor.moveToNext();
		}
		cursor.close();
		return musicList;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
	 */
	private boolean isSdcardExist() {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}

}
