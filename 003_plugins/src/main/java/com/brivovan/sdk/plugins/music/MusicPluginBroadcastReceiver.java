/*
 * Turns a trigger's JSON value into MusicPluginData and plays it through the shared MediaManager
 * for at most ten seconds. A trigger that arrives while the previous sound is still playing is
 * ignored rather than restarting it.
 */
package com.brivovan.sdk.plugins.music;

import android.content.Context;

import com.brivovan.sdk.plugin.BasePluginTriggerReceiver;
import com.brivovan.sdk.utils.Logger;

public class MusicPluginBroadcastReceiver extends BasePluginTriggerReceiver{

	private static final Logger LOG = new Logger(MusicPluginBroadcastReceiver.class);

	private MediaManager mMediaManager;

	@Override
	public void executeTrigger(Context context, String value) {
		MusicPluginData musicInfo = MusicPluginData.fromJson(value);
		playMusic(musicInfo);
	}

	private void playMusic(MusicPluginData musicInfo){

		if(null != mMediaManager){
			if(mMediaManager.isPlaying()){
				LOG.d("continue to play the music");
				return;
			}
			mMediaManager.release();
			LOG.d("release musicManager before another musicManager is going to play");
		}
		// The previous player was released just above, so setMusic can replace it; play(true) then
		// starts the sound and posts the ten-second stop.
		mMediaManager = MediaManager.getInstance(getContext()).setMusic(musicInfo);
		mMediaManager.play(true);
		mMediaManager.play();
	}
}
