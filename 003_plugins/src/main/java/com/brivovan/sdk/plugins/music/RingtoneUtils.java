/*
 * Builds, once, the list of bundled ringtones by reading every public field of R.raw through
 * reflection and wrapping each resource id as a type 0 MusicPluginData. The title is the field
 * name with underscores turned into spaces, so a field named morning_bell becomes "morning bell".
 */
package com.brivovan.sdk.plugins.music;

import com.brivovan.sdk.plugins.R;
import com.brivovan.sdk.utils.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RingtoneUtils {

	private static final Logger LOG = new Logger(RingtoneUtils.class);
	private static final List<MusicPluginData> s_InternalRingtones = new ArrayList<MusicPluginData>();

	public static List<MusicPluginData> getInternalRingtones() {
		// The cache counts as filled once it holds any entry. With no raw fields, reflection runs
		// again on every call. If an exception stops the loop partway, the entries added so far
		// are kept and returned from then on.
		if ( s_InternalRingtones.size() != 0) return s_InternalRingtones;

		// every raw resource is offered as a ringtone
		Field[] rawFields = R.raw.class.getFields();
		try {
			for (int rawContentIdx = 0; rawContentIdx < rawFields.length; rawContentIdx++) {
				Field rawField = rawFields[rawContentIdx];
				// getInt can throw an IllegalAccess exception
				int resId = rawField.getInt(null);
				String fieldName = rawField.getName();
				s_InternalRingtones.add(wrapToMusicInfo(resId, fieldName));
			}
		} catch (Exception e) {
			LOG.e("Error fetching ringtones", e);
		}

		// The same static list object is returned on each call, so callers that change it change
		// the cache.
		return s_InternalRingtones;
	}

	private static MusicPluginData wrapToMusicInfo(int resId, String filename) {
		MusicPluginData info = new MusicPluginData();
		info.setResId(resId);
		info.setTitle(toReadableString(filename));
		info.setType(0);
		return info;
	}

	private static String toReadableString(String fieldName) {
		return fieldName.replace("_", " ");
	}
}
