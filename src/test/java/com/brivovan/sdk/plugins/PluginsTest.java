/*
 * Robolectric tests that drive each plugin as the platform does. A config activity is started with
 * the saved data as an extra, and the data and result code it returns are read back. A broadcast
 * then names the action, plugin, data and icon and goes to the plugin's receiver. Each test checks
 * the effect through shadows: posted notifications, the vibrator, sent SMS, created media players
 * or started activities. Contact, phone and bookmark cursors come from the shadow content
 * resolver, and the app chooser lists only activities put into the shadow package manager.
 * Suggestion lists and app grids load off the main thread, so helpers poll while idling the main
 * looper.
 */
package com.brivovan.sdk.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Browser;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovan.sdk.NAPlatform;
import com.brivovan.sdk.plugin.NAIntent;
import com.brivovan.sdk.plugins.launchApp.LaunchActivity;
import com.brivovan.sdk.plugins.launchApp.LaunchAppPluginBroadcastReceiver;
import com.brivovan.sdk.plugins.music.MusicManager;
import com.brivovan.sdk.plugins.music.MusicPluginBroadcastReceiver;
import com.brivovan.sdk.plugins.music.MusicPluginConfigActivity;
import com.brivovan.sdk.plugins.music.MusicPluginData;
import com.brivovan.sdk.plugins.share.SharePluginBroadcastReceiver;
import com.brivovan.sdk.plugins.share.SharePluginConfigActivity;
import com.brivovan.sdk.plugins.sms.SMSPluginBroadcastReceiver;
import com.brivovan.sdk.plugins.sms.SMSPluginConfigActivity;
import com.brivovan.sdk.plugins.vibrate.VibratePluginBroadcastReceiver;
import com.brivovan.sdk.plugins.vibrate.VibratePluginConfigActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Each plugin driven as the platform drives it: config activity for a result, then the trigger broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A device with no contacts and no bookmarks, unless a test puts some there. */
    @Before
    public void setUp() {
        // Cursors with only an "_id" column and no rows, so screens that query contacts or
        // bookmarks as they open get an empty result.
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, cursor(Arrays.asList("_id")));
        shadowOf(app.getContentResolver()).setCursor(Browser.BOOKMARKS_URI, cursor(Arrays.asList("_id")));
    }

    @After
    public void tearDown() {
        NAPlatform.destroy(app);
    }

    /** Starts a config activity as PluginConfigWrapperActivity does: its component plus the saved data. */
    private <T extends Activity> ActivityController<T> controller(Class<T> type, String savedData) {
        // An explicit component, so the intent resolves to the given class without a filter.
        Intent i = new Intent().setComponent(new ComponentName(app, type))
                .putExtra(NAIntent.INTENT_EXTRA_TRIGGER_CONFIG_DATA, savedData);
        // setup() runs the activity through create, start and resume, so views are filled and
        // start-up dialogs are showing.
        return Robolectric.buildActivity(type, i).setup();
    }

    private <T extends Activity> T configure(Class<T> type, String savedData) {
        return controller(type, savedData).get();
    }

    private static String returned(Activity a) {
        // Null when the activity set no result intent, as the vibrate config does.
        Intent data = shadowOf(a).getResultIntent();
        return data == null ? null : data.getStringExtra(NAIntent.INTENT_EXTRA_TRIGGER_CONFIG_DATA);
    }

    /** Sends the broadcast BrivovanAction.trigger sends to the plugin's receiver. */
    private void trigger(Class<?> receiver, String plugin, String data) {
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, receiver))
                .putExtra(NAIntent.INTENT_EXTRA_ACTION_NAME, "Home")
                .putExtra(NAIntent.INTENT_EXTRA_PLUGIN_NAME, plugin)
                .putExtra(NAIntent.INTENT_EXTRA_TRIGGER_CONFIG_DATA, data)
                .putExtra(NAIntent.INTENT_EXTRA_ICON_RESOURCE, R.drawable.ic_plugin));
        // Idles the main looper so the receiver and anything it posts have run before the test
        // checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The most recent of all posted notifications; this throws if nothing was posted.
        return all.get(all.size() - 1);
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Lets AsyncTasks and filters finish on their threads and post back to the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 × 10 ms = 5 s and idles the main looper each time, so results posted
        // back from worker threads are delivered; the last assertion fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static RoboCursor cursor(List<String> columns, Object[]... rows) {
        // Rows are given as arrays in column order; with none, the cursor is empty but keeps its
        // column names.
        RoboCursor c = new RoboCursor();
        c.setColumnNames(columns);
        c.setResults(rows);
        return c;
    }

    private ComponentName installActivity(String pkg, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Each installed package gets a single activity named "<package>.Main", which is what
        // started activities are compared against.
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(cn);
        pm.addIntentFilterForActivity(cn, filter);
        return cn;
    }

    private static int indexOfPackage(ListAdapter adapter, String pkg) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Grid items are ApplicationInfo objects; -1 means the package is not loaded yet or
            // not listed.
            if (pkg.equals(((android.content.pm.ApplicationInfo) adapter.getItem(i)).packageName)) {
                return i;
            }
        }
        return -1;
    }

    /** Choose, wait for the grid, tap the app, Select. */
    private void pickApp(Activity a, String pkg) throws InterruptedException {
        a.findViewById(R.id.choose_application).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        final GridView grid = (GridView) dialog.findViewById(R.id.app_grid);
        // The grid fills in the background, so the test waits until the package appears before
        // taking its position.
        await(() -> indexOfPackage(grid.getAdapter(), pkg) >= 0);
        int pos = indexOfPackage(grid.getAdapter(), pkg);
        // Selecting the cell marks the app as chosen; the positive button then confirms it.
        grid.performItemClick(null, pos, pos);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Dialog buttons reach their listeners through a message on the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pluginBaseHandsConfigInAndOutAndNotifies() {
        // The SMS plugin stores a JSON object with "receivingNumber" and "message".
        String saved = "{\"receivingNumber\":\"555\",\"message\":\"Hi\"}";
        SMSPluginConfigActivity a = configure(SMSPluginConfigActivity.class, saved);
        assertEquals("555", ((TextView) a.findViewById(R.id.txtPhoneNo)).getText().toString());
        assertEquals("Hi", ((TextView) a.findViewById(R.id.txtMessage)).getText().toString());
        // Going back without edits finishes the activity with RESULT_CANCELED, yet still returns
        // the unchanged saved data.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(saved, returned(a));

        // A successful run posts "<plugin name> executed", names the triggering action in the text
        // and uses the icon sent in the broadcast.
        trigger(SMSPluginBroadcastReceiver.class, "Send SMS", saved);
        Notification n = lastNotification();
        assertEquals("Send SMS executed", title(n));
        assertEquals("Triggering Action: Home", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_plugin, n.icon);

        // Data that is not valid JSON makes the receiver post "<plugin name> failed" instead of
        // throwing.
        trigger(SMSPluginBroadcastReceiver.class, "Send SMS", "not json");
        assertEquals("Send SMS failed", title(lastNotification()));
    }

    @Test
    public void vibrateNeedsNoConfigAndVibratesTwoSeconds() {
        // Vibrate has nothing to set, so its activity finishes at once with RESULT_OK and no data.
        VibratePluginConfigActivity a = configure(VibratePluginConfigActivity.class, null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNull(returned(a));

        trigger(VibratePluginBroadcastReceiver.class, "Vibrate", null);
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(v).isVibrating());
        // The receiver vibrates for 2000 ms.
        assertEquals(2000, shadowOf(v).getMilliseconds());
    }

    /**
     * Waits for the field's suggestions, resumes the screen with fresh cursors from provide, and
     * checks that the new adapter holds the same count, not the list twice.
     */
    private AutoCompleteTextView suggestionsAgainAfterResume(ActivityController<?> c, int field, Runnable provide,
            final int count) throws InterruptedException {
        final AutoCompleteTextView view = (AutoCompleteTextView) c.get().findViewById(field);
        // Waits until the first list has loaded with the expected count.
        await(() -> view.getAdapter() != null && view.getAdapter().getCount() == count);
        final ListAdapter first = view.getAdapter();
        // The cursors of the first load were read to the end, so new ones are needed before the
        // screen is resumed.
        provide.run();
        c.pause().resume();
        // Resuming builds a new adapter; the wait ends once the view holds an object other than
        // the first one.
        await(() -> view.getAdapter() != first);
        // Resuming on top of the old list would give twice the count, so this catches duplicates.
        assertEquals(count, view.getAdapter().getCount());
        return view;
    }

    /** Each query reads its cursor to the end, so every fetch gets fresh ones. */
    private void contacts() {
        // Only the first contact has a phone, and the phone cursor holds two numbers for it.
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI,
                cursor(Arrays.asList("_id", "display_name", "has_phone_number"),
                        new Object[] {"1", "Alice", "1"}, new Object[] {"2", "Bob", "0"}));
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                cursor(Arrays.asList("data1"), new Object[] {"0700 111"}, new Object[] {"0721 222"}));
    }

    @Test
    public void smsSuggestsContactsSavesJsonAndSends() throws InterruptedException {
        contacts();
        ActivityController<SMSPluginConfigActivity> c = controller(SMSPluginConfigActivity.class, null);
        SMSPluginConfigActivity a = c.get();
        // Two suggestions, one per phone number of the contact that has a phone.
        final AutoCompleteTextView number = suggestionsAgainAfterResume(c, R.id.txtPhoneNo, this::contacts, 2);
        number.setText("072");
        // Only "0721 222" starts with "072", so the filter leaves one row.
        await(() -> number.getAdapter().getCount() == 1);
        View row = number.getAdapter().getView(0, null, new FrameLayout(a));
        assertEquals("Alice", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        // Each suggestion row shows the contact name with one of its numbers.
        assertEquals("0721 222", ((TextView) row.findViewById(R.id.contact_phone)).getText().toString());

        number.setText("0721 222");
        ((EditText) a.findViewById(R.id.txtMessage)).setText("On my way");
        a.findViewById(R.id.btnSaveSMS).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String data = returned(a);
        // Saving writes both fields as JSON in the order number, then message.
        assertEquals("{\"receivingNumber\":\"0721 222\",\"message\":\"On my way\"}", data);

        trigger(SMSPluginBroadcastReceiver.class, "Send SMS", data);
        // The receiver sends the text through the default SmsManager to the saved number.
        assertEquals("0721 222", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("On my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    /** Every data source is a one-minute track. */
    private static List<MediaPlayer> players() {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // MediaInfo(60000, 0) gives every source a 60 000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every created player is collected, so tests can check the newest preview or the player a
        // trigger creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    @Test
    public void musicListsRingtonesThenExternalPreviewsSavesAndPlaysTenSeconds() {
        // The song goes in first, so the external list the activity reads has one track.
        insertSong();
        List<MediaPlayer> players = players();
        MusicPluginConfigActivity a = configure(MusicPluginConfigActivity.class, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Bundled ringtones come first, external tracks after them: item 0 is the ringtone "beep"
        // and item 1 the inserted song.
        assertEquals("beep", list.getAdapter().getItem(0));
        assertEquals("Song", list.getAdapter().getItem(1));

        // Tapping a track starts a preview on a new player.
        shadowOf(list).performItemClick(1);
        assertTrue(players.get(players.size() - 1).isPlaying());
        // OK stops the preview and returns the selection.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(players.get(players.size() - 1).isPlaying());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String data = returned(a);
        MusicPluginData chosen = MusicPluginData.fromJson(data);
        assertEquals("Song", chosen.getTitle());
        // Type 1 marks an external track; the bundled ringtone is type 0.
        assertEquals(1, chosen.getType());

        players.clear();
        trigger(MusicPluginBroadcastReceiver.class, "Play music", data);
        MediaPlayer player = players.get(0);
        // The trigger plays the saved path on a fresh player.
        assertEquals(DataSource.toDataSource(chosen.getPath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // After ten seconds the player has ended, although the track runs for one minute, so
        // playback is cut off at ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void launchAppSavesChosenPackageAndStartsIt() throws InterruptedException {
        // An activity with a main-launcher filter, so the chooser lists the package.
        ComponentName notes = installActivity("org.example.notes", launcherFilter());
        LaunchActivity a = configure(LaunchActivity.class, null);
        pickApp(a, "org.example.notes");
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Launch app saves the package name as plain text, not JSON.
        assertEquals("org.example.notes", returned(a));

        trigger(LaunchAppPluginBroadcastReceiver.class, "Launch app", "org.example.notes");
        // The trigger starts the package's launcher activity.
        assertEquals(notes, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void shareSavesTargetAndMessageAndSendsToIt() throws Exception {
        // A plain-text ACTION_SEND filter makes the package show up in the share chooser.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        ComponentName chat = installActivity("org.example.chat", send);
        SharePluginConfigActivity a = configure(SharePluginConfigActivity.class, null);
        ((EditText) a.findViewById(R.id.share_message)).setText("Home now");
        pickApp(a, "org.example.chat");
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String data = returned(a);
        // Share saves the message and the chosen package as JSON, message first.
        assertEquals("{\"message\":\"Home now\",\"packageName\":\"org.example.chat\"}", data);

        trigger(SharePluginBroadcastReceiver.class, "Share", data);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The send intent is aimed at the chosen activity instead of going through a chooser.
        assertEquals(chat, sent.getComponent());
        assertEquals("Home now", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void bookmarks() {
        shadowOf(app.getContentResolver()).setCursor(Browser.BOOKMARKS_URI,
                cursor(Arrays.asList("_id", "title", "url"), new Object[] {1, "News", "http://news.example.org/"},
                        new Object[] {2, "Weather", "http://weather.example.org/"}, new Object[] {3, null, "http://example.org/"}));
    }

    @Test
    public void webLauncherSuggestsBookmarksSavesUrlAndOpensIt() throws InterruptedException {
        bookmarks();
        ActivityController<WebLauncherPluginConfigActivity> c = controller(WebLauncherPluginConfigActivity.class, null);
        WebLauncherPluginConfigActivity a = c.get();
        // All three bookmarks are suggested, including the one with no title.
        final AutoCompleteTextView url = suggestionsAgainAfterResume(c, R.id.launcherUrl, this::bookmarks, 3);
        url.setText("new");
        // Typing "new" leaves only the "News" bookmark.
        await(() -> url.getAdapter().getCount() == 1);
        View row = url.getAdapter().getView(0, null, new FrameLayout(a));
        assertEquals("News", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());

        url.setText("example.com");
        ((CheckBox) a.findViewById(R.id.checkbox)).setChecked(true);
        a.findViewById(R.id.btnSaveURL).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String data = returned(a);
        assertEquals("{\"url\":\"http://example.com/\",\"checked\":true}", data);

        trigger(WebLauncherPluginBroadcastReceiver.class, "Web launcher", data);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // With "checked" true the trigger opens the address right away in a VIEW activity.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/", opened.getDataString());
    }

    private IntentFilter launcherFilter() {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        return launcher;
    }

    private String insertSong() {
        // External storage must be mounted for the music manager to list its tracks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.TITLE, "Song");
        song.put(MediaStore.Audio.Media.DISPLAY_NAME, "song.mp3");
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        // The JSON of the first external track, in the form the music config saves.
        return new MusicManager(app).getMusicListFromSdcard().get(0).toJson();
    }

    @Test
    public void incompleteOrNonHttpInputIsNotSaved() {
        SMSPluginConfigActivity sms = configure(SMSPluginConfigActivity.class, null);
        ((EditText) sms.findViewById(R.id.txtPhoneNo)).setText("555");
        sms.findViewById(R.id.btnSaveSMS).performClick();
        // A number with no message is not saved: the result stays RESULT_CANCELED with no data.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sms).getResultCode());
        assertNull(returned(sms));

        WebLauncherPluginConfigActivity web = configure(WebLauncherPluginConfigActivity.class, null);
        ((EditText) web.findViewById(R.id.launcherUrl)).setText("file:///sdcard/page.html");
        // A non-HTTP address is refused: the activity stays open and shows the urlError message in
        // a dialog.
        web.findViewById(R.id.btnSaveURL).performClick();
        assertFalse(web.isFinishing());
        assertEquals(web.getString(R.string.urlError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backOrCancelWithoutANewChoiceSavesNothing() throws Exception {
        LaunchActivity launch = configure(LaunchActivity.class, null);
        launch.findViewById(R.id.choose_application).performClick();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        final GridView grid = (GridView) chooser.findViewById(R.id.app_grid);
        await(() -> grid.getAdapter().getCount() > 0);
        // Confirming the chooser without selecting an app records no choice, so going back
        // cancels.
        click(chooser, AlertDialog.BUTTON_POSITIVE);
        launch.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(launch).getResultCode());

        SharePluginConfigActivity share = configure(SharePluginConfigActivity.class, null);
        share.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(share).getResultCode());

        String saved = insertSong();
        List<MediaPlayer> players = players();
        MusicPluginConfigActivity music = configure(MusicPluginConfigActivity.class, saved);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Saved data preselects its track: the external song at position 1.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog.getListView()).performItemClick(0);
        // Cancel after previewing another track stops the preview and returns RESULT_CANCELED.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(players.get(0).isPlaying());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(music).getResultCode());
    }

    @Test
    public void reopenedMusicDialogShowsOnceAndOkKeepsTheSavedTrack() {
        ActivityController<MusicPluginConfigActivity> c = controller(MusicPluginConfigActivity.class, insertSong());
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A pause and resume shows the dialog again and dismisses the first one, so only one is
        // ever open.
        c.pause().resume();
        assertFalse(first.isShowing());
        // OK with no new tap returns the track from the saved data.
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Song", MusicPluginData.fromJson(returned(c.get())).getTitle());

        // Without media info the bundled ringtone cannot be prepared; previewing it plays nothing.
        MusicPluginConfigActivity a = configure(MusicPluginConfigActivity.class, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Choosing the bundled ringtone saves type 0 even though its preview could not play.
        assertEquals(0, MusicPluginData.fromJson(returned(a)).getType());
    }

    @Test
    public void savedAppIsShownAgainOnlyWhileInstalled() {
        installActivity("org.example.notes", launcherFilter());
        LaunchActivity a = configure(LaunchActivity.class, "org.example.notes");
        // An installed saved package is shown again, and going back returns it with RESULT_OK.
        assertEquals(View.VISIBLE, a.findViewById(R.id.app_display).getVisibility());
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("org.example.notes", returned(a));

        LaunchActivity gone = configure(LaunchActivity.class, "org.example.gone");
        // A saved package that is not installed shows the no-app text, and going back cancels.
        assertEquals(View.VISIBLE, gone.findViewById(R.id.no_app_chosen_text).getVisibility());
        gone.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gone).getResultCode());
    }

    @Test
    public void webOpensFromNotificationAndMusicPlaysBundledRingtone() {
        trigger(WebLauncherPluginBroadcastReceiver.class, "Web launcher", "{\"url\":\"http://example.com/\",\"checked\":false}");
        // With "checked" false nothing is started at once; the address opens only from the
        // notification's content intent.
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent fromNotification = shadowOf(lastNotification().contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, fromNotification.getAction());
        assertEquals("http://example.com/", fromNotification.getDataString());
        // Null data makes the web launcher post its failure notification.
        trigger(WebLauncherPluginBroadcastReceiver.class, "Web launcher", null);
        assertEquals("Web launcher failed", title(lastNotification()));

        List<MediaPlayer> players = players();
        MusicPluginConfigActivity a = configure(MusicPluginConfigActivity.class, null);
        // OK with no tap selects the first item, the bundled ringtone, which the trigger then
        // plays from its raw resource.
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        players.clear();
        trigger(MusicPluginBroadcastReceiver.class, "Play music", returned(a));
        assertEquals(R.raw.beep, shadowOf(players.get(0)).getSourceResId());
        assertTrue(players.get(0).isPlaying());
    }
}
