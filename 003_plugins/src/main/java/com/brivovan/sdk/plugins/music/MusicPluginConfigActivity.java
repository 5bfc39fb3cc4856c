/*
 * Lets the user pick a sound for the music trigger from a single-choice dialog listing bundled raw
 * ringtones followed by music on external storage. Tapping an entry previews it through the shared
 * MediaManager. OK stores the last tapped entry in mMusicInfo and finishes with RESULT_OK, while
 * the negative button or cancelling finishes with RESULT_CANCELED. getTriggerConfigData and
 * setTriggerConfigData carry the choice as JSON, and the stored choice decides which entry starts
 * checked. Each exit path releases the preview player.
 */
package com.brivovan.sdk.plugins.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brivovan.sdk.plugin.BasePluginConfigActivity;
import com.brivovan.sdk.plugins.R;

import java.util.ArrayList;
import java.util.List;

public class MusicPluginConfigActivity extends BasePluginConfigActivity {

    private List<MusicPluginData> mMusicList;
    private String[] mTitles;
    private MediaManager mMediaManager;
    /**
     * Index into mMusicList that OK will store.
     */
    private int position;
    private MusicPluginData mMusicInfo;
    private AlertDialog mDialog;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume, so the list reflects storage as it is now; the previous dialog
        // is dismissed first.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog =  buildDialog();
        mDialog.show();
    }

    /**
     * initModels must run first, because getCheckedItem reads mMusicList and the dialog is filled
     * from mTitles.
     */
    public AlertDialog buildDialog() {
        initModels();
        position = getCheckedItem();
        return new AlertDialog.Builder(this)
                .setTitle("Select music")
                .setSingleChoiceItems(mTitles, getCheckedItem(), mCheckedItemListener)
                .setPositiveButton(R.string.ok, mOkListener)
                .setNegativeButton(R.string.cancel, mCloseListener)
                .setOnCancelListener(mCancelListener)
                .create();
    }

    /**
     * mTitles[i] is the title of mMusicList.get(i), so one dialog index selects the same entry in
     * both.
     */
    private void initModels(){
        mMediaManager = MediaManager.getInstance(this);
        mMusicList = getMusicList();
        mTitles = new String[mMusicList.size()];
        for (int i = 0; i < mMusicList.size(); i++) {
            mTitles[i] = mMusicList.get(i).getTitle();
        }
    }

    /**
     * @return index of the configured music in the list, or 0 if none matches
     */
    private int getCheckedItem() {
        // Type 0 entries match on resource id and all others on path, and the first match wins.
        // Example: with three internal ringtones and a stored path equal to the second external
        // song, it returns 3 + 1 = 4.
        MusicPluginData musicInfo = getMusicInfo();
        if (musicInfo != null) {
            for (int i = 0; i < mMusicList.size(); i++) {
                if (musicInfo.getType() == 0) {
                    if (musicInfo.getResId() == mMusicList.get(i).getResId()) {
                        return i;
                    }
                } else {
                    if (musicInfo.getPath().equals(mMusicList.get(i).getPath())) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    private MusicPluginData getMusicInfo(){
        return mMusicInfo;
    }

    /**
     * Internal ringtones come first, at indices 0 to n-1, before the external entries. addAll
     * copies into a new list, so the cached list from RingtoneUtils is left unchanged.
     */
    private List<MusicPluginData> getMusicList() {
        List<MusicPluginData> musicList = new ArrayList<MusicPluginData>();
        musicList.addAll(RingtoneUtils.getInternalRingtones());
        MusicManager musicManager = new MusicManager(this);
        musicList.addAll(musicManager.getMusicListFromSdcard());
        return musicList;
    }

    private DialogInterface.OnClickListener mCheckedItemListener = new DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int which){
            // OK uses the last previewed index. Without a click it is the checked entry.
            position = which;
            if(mMediaManager != null){
                mMediaManager.release();
            }
            // Each tap frees the previous preview before building the next one, and plays without
            // the ten-second limit.
            mMediaManager.setMusic(mMusicList.get(which)).play();
        }
    };

    private DialogInterface.OnClickListener mOkListener = new DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int which){
            mMediaManager.release();
            // Releasing first stops the preview, and the entry at position becomes the stored
            // choice that getTriggerConfigData returns.
            mMusicInfo = mMusicList.get(position);
            dialog.dismiss();
            finish(Activity.RESULT_OK);
        }
    };

    private DialogInterface.OnClickListener mCloseListener = new DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int which){
            mMediaManager.release();
            dialog.dismiss();
            finish(Activity.RESULT_CANCELED);
        }
    };

    private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener(){
        // Cancel stops the preview, closes the dialog and finishes without storing a choice.
        public void onCancel(DialogInterface dialog){
            mMediaManager.release();
            dialog.dismiss();
            finish(Activity.RESULT_CANCELED);
        }
    };

    /**
     * Returns null until a choice has been stored by OK or by setTriggerConfigData.
     */
    public String getTriggerConfigData() {
        return mMusicInfo == null ? null : mMusicInfo.toJson();
    }

    @Override
    protected void onDestroy() {
        // A preview still playing when the activity goes without a dialog button stops here.
        if (mMediaManager != null) {
            mMediaManager.release();
        }
        super.onDestroy();
    }

    /**
     * Dismisses the dialog held in mDialog before handing the result code to setResultAndFinish.
     */
    protected void finish(int resultCode) {
        mDialog.dismiss();
        setResultAndFinish(resultCode);
    }

    @Override
    public void setTriggerConfigData(String extra) {
        // A null extra keeps the current mMusicInfo.
        if (extra != null) {
            mMusicInfo = MusicPluginData.fromJson(extra);
        }
    }

}
