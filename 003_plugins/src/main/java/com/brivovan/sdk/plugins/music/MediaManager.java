/*
 * Plays one sound at a time through a single MediaPlayer held by a process-wide singleton.
 * getInstance creates the instance once, with the first context it is given. setMusic builds a
 * player for a MusicPluginData, and play starts it, optionally posting a stop that runs release
 * after DURATION. release stops and frees the player and clears the reference, so isPlaying
 * reports false afterwards. setMusic overwrites mMediaPlayer without touching the previous player,
 * so a player still held must be released before setMusic.
 */
package com.brivovan.sdk.plugins.music;

import android.app.Service;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.brivovan.sdk.utils.Logger;

import java.io.IOException;

public class MediaManager {

    private static final Logger LOG = new Logger(MediaManager.class);

    /**
     * Time limit for play(true), in milliseconds: 10*1000 = 10000 ms, which is ten seconds.
     */
    private static final long DURATION = 10*1000L;

    /**
     * volatile lets the unsynchronized first check in getInstance see a fully constructed
     * instance.
     */
    private static volatile MediaManager sInstance = null;

    private MediaPlayer mMediaPlayer;
    private Context mContext;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the instance, so
     * mStopMedia runs on that thread.
     */
    private Handler mHandler = new Handler();

    private MediaManager(Context context) {
        mContext = context;
    }

    /**
     * Double-checked locking: only the first call constructs the instance, and its context is kept
     * from then on, so contexts passed in later calls are ignored. A context that is not a Service
     * is only logged as a warning, not refused.
     */
    public static MediaManager getInstance(Context context) {
        if (null == sInstance) {
            synchronized (MediaManager.class) {
                if (null == sInstance) {
                    if (!(context instanceof Service)) {
                        LOG.w("The MediaManager is not created by Service.",
                                " It will auto stop after the context stop.",
                                " You context class is ", context.getClass().getName());
                    } else {
                        LOG.d("The MediaManager is created by Service.",
                                " You context class is ", context.getClass().getName());
                    }
                    sInstance = new MediaManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * A null musicPluginData is logged and still passed on, which leaves mMediaPlayer null, so
     * play does nothing and isPlaying returns false. Returns this so the call can chain into play.
     */
    public MediaManager setMusic(MusicPluginData musicPluginData){
        if (musicPluginData == null) {
            LOG.e("MusicPluginData values null");
        }
        LOG.d("MediaManager.setMusic(): ", String.valueOf(musicPluginData));
        mMediaPlayer = createMediaPlayer(musicPluginData);

        return this;
    }

    public void play() {
        play(false);
    }

    /**
     * With limit true, the player is stopped and released ten seconds after start. With false it
     * plays until release or until the sound ends, because looping is off. Nothing happens when no
     * player is set.
     */
    public void play(boolean limit) {
        LOG.d("MediaManager.play()");
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            if (limit) {
                // A stop still pending from an earlier play(true) is dropped, so the new player
                // gets its full time.
                mHandler.removeCallbacks(mStopMedia);
                mHandler.postDelayed(mStopMedia, DURATION);
            }
        }
    }

    /**
     * Also run by mStopMedia. With no player it only reassigns null, so repeated calls are
     * harmless.
     */
    public void release() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
    }

    /**
     * Posted by play(true) and removed again by the next play(true); it runs release on the
     * handler's thread.
     */
    private Runnable mStopMedia = new Runnable(){
        public void run(){
            release();
        }
    };

    /**
     * Type 0 opens a raw resource by getResId and type 1 opens a file by getPath. Any other type
     * is logged and yields null, as does a null input.
     */
    private MediaPlayer createMediaPlayer(MusicPluginData musicPluginData) {
        if (musicPluginData == null) {
            return null;
        }
        MediaPlayer mp = null;
        // type 0: bundled raw resource, type 1: file on external storage
        if (musicPluginData.getType() == 0) {
            LOG.d("creating internal ringtone MediaPlayer");
            // MediaPlayer.create returns a prepared player, so this branch needs no prepare().
            // create returns null when the resource cannot be opened or prepared.
            mp = MediaPlayer.create(mContext, musicPluginData.getResId());
            if (mp != null) {
                mp.setLooping(false);
            }
        } else if (musicPluginData.getType() == 1) {
            LOG.d("creating external music MediaPlayer");
            mp = new MediaPlayer();
            // Each setup failure is only logged, and mp is returned either way.
            try {
                mp.setDataSource(musicPluginData.getPath());
                mp.prepare();
                mp.setLooping(false);
            } catch (IllegalArgumentException e) {
                LOG.e("Exception setting up player.", e);
            } catch (IllegalStateException e) {
                LOG.e("Exception setting up player.", e);
            } catch (IOException e) {
                LOG.e("Exception setting up player.", e);
            }
        } else {
            LOG.e("creating MediaPlayer error: musicType=", musicPluginData.getType());
        }
        return mp;
    }

    /**
     * Returns false when no player is set, for example after release or after setMusic with null
     * data.
     */
    public boolean isPlaying(){
        if(mMediaPlayer == null){
            return false;
        }else{
            return mMediaPlayer.isPlaying();
        }
    }

}
