/*
 * Drives MainActivity under Robolectric through its buttons and dialogs while real capture threads
 * run: it records, pauses, plays, renames, deletes, shares and changes settings, then checks the
 * screen's texts and visibility, RecorderService's static state and the files written. Recording
 * lasts as long as waitMs lets real time pass, and MP3 output is checked by decoding its first
 * frame header in mp3Header. Playback runs on ShadowMediaPlayer, which needs a duration registered
 * for each file. Every test starts its own activity through startMain; the other helpers come from
 * RecorderTestBase.
 */
package com.elvevik.arduin.voicerecord;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.google.speech.levelmeter.BarLevelDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends RecorderTestBase {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * setup takes the activity through create, start, resume and visible; idle then runs what
     * those steps posted.
     */
    private MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Idles after the click so the handlers and broadcasts it set off are processed before any
     * assertion.
     */
    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Records for about ms milliseconds from the record button and returns the saved file. */
    private File record(long ms) {
        // The same button starts and then stops the recording.
        click(R.id.btn_record);
        waitMs(ms);
        click(R.id.btn_record);
        // The stopped file is found through the path RecorderService keeps after stopping.
        File file = new File(RecorderService.getFilePath());
        // ShadowMediaPlayer can only prepare a source with registered info; this gives the file a
        // 10000 ms duration and no preparation delay, which the playback tests read as 00:10.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return file;
    }

    /** The first MPEG audio frame header: {version bits, bit rate index, sampling rate index, mode}. */
    private static int[] mp3Header(File file) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // Reads the first four bytes big-endian, so the file must begin directly with a frame.
            int header = in.readInt();
            // The top eleven bits of every frame header are the sync bits, all set.
            assertEquals("frame sync", 0x7FF, header >>> 21);
            // Version is bits 20-19, bit rate index 15-12, sampling rate index 11-10 and channel
            // mode 7-6. Example: {3, 9, 0, 3} is MPEG-1, 128 kbit/s, 44100 Hz, mono.
            return new int[]{(header >> 19) & 3, (header >> 12) & 15, (header >> 10) & 3, (header >> 6) & 3};
        }
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void permissionOverlayAsksUntilGrantedAndOffersTheSettingsPage() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        startMain();
        assertEquals(View.VISIBLE, view(R.id.lock_permiss_layout).getVisibility());
        Object firstRequest = shadowOf(main).getLastRequestedPermission();
        assertEquals(9978, shadowOf(main).getLastRequestedPermission().requestCode);
        click(R.id.lock_permiss_layout);
        assertNotSame(firstRequest, shadowOf(main).getLastRequestedPermission());

        // A denial keeps the overlay, and the dialog's positive button leads to the app details
        // settings page; the loop skips any activity started for result before it.
        main.onRequestPermissionsResult(9978, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, view(R.id.lock_permiss_layout).getVisibility());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings;
        do {
            settings = shadowOf(main).getNextStartedActivityForResult().intent;
        } while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

        // Coming back from settings with the permission granted hides the overlay, whatever the
        // result code.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, view(R.id.lock_permiss_layout).getVisibility());
    }

    @Test
    public void recordsAnMp3FileOfTheTimeRecordedAndOffersItsName() throws Exception {
        startMain();
        // Kept to show that the remaining time changes when free space drops during the recording.
        String remainingBefore = text(R.id.recoder_remain);
        click(R.id.btn_record);
        assertTrue(RecorderService.isRecording());
        long started = System.currentTimeMillis();
        waitMs(2300);
        assertNotEquals("00:00", text(R.id.recoder_timer));
        // A level above 0.5 shows the capture thread is feeding the level meter.
        assertTrue(((BarLevelDrawable) view(R.id.bar_level_drawable_view)).getLevel() > 0.5);
        // Free space shrinks mid-recording; within a second the remaining-time text must change.
        setFreeBlocks(1000);
        waitMs(1000);
        assertNotEquals(remainingBefore, text(R.id.recoder_remain));
        click(R.id.btn_record);
        long seconds = (System.currentTimeMillis() - started) / 1000;

        assertFalse(RecorderService.isRecording());
        File file = new File(RecorderService.getFilePath());
        assertEquals(folder(), file.getParentFile());
        // The name is four digits and five two-digit groups joined by underscores, then .mp3.
        assertTrue(file.getName(), file.getName().matches("\\d{4}(_\\d\\d){5}\\.mp3"));
        // The defaults give MPEG-1, 128 kbit/s, 44100 Hz, mono.
        assertArrayEquals(new int[]{3, 9, 0, 3}, mp3Header(file));
        // At 128 kbit/s a file grows 16000 bytes a second; the seconds are floored, hence the wide
        // band. Example: 3 seconds expects 48000 bytes and accepts 33600 to 67200.
        long expected = 128000 / 8 * seconds;
        assertTrue(file.length() + " bytes", file.length() > expected * 0.7 && file.length() < expected * 1.4);
        // After stopping, the rename dialog offers the file name without its extension.
        assertEquals(file.getName().replace(".mp3", ""),
                ((EditText) renameDialog().findViewById(R.id.edt_file_name)).getText().toString());
    }

    private void runStartedService() {
        // The activity must have started RecorderService with action_type 3, ACTION_RECORDING; the
        // service is then built from that intent and run, so its notification and call listener
        // exist.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(3, intent.getIntExtra("action_type", 0));
        Robolectric.buildService(RecorderService.class, intent).create().startCommand(0, 1);
    }

    private String string(int id) {
        return app.getString(id);
    }

    @Test
    public void pauseStopsTheTimerAndTheWritingThenGoesOn() {
        startMain();
        click(R.id.btn_record);
        waitMs(1200);
        click(R.id.btn_pause_record);
        assertTrue(RecorderService.paused);
        // The half second lets a buffer read before the pause, which the capture thread may still
        // write, reach the file before the size is taken.
        waitMs(500);
        File file = new File(RecorderService.getFilePath());
        long size = file.length();
        String timer = text(R.id.recoder_timer);
        waitMs(1500);
        assertEquals(size, file.length());
        assertEquals(timer, text(R.id.recoder_timer));
        click(R.id.btn_pause_record);
        assertFalse(RecorderService.paused);
        waitMs(1500);
        assertTrue(file.length() > size);
        assertNotEquals(timer, text(R.id.recoder_timer));
    }

    @Test
    public void aCallPausesTheRecordingAndItsEndResumes() {
        startMain();
        click(R.id.btn_record);
        // The call states only arrive once the service's PhoneStateListener is registered.
        runStartedService();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertTrue(RecorderService.paused);
        assertEquals(string(R.string.btn_stop), text(R.id.tv_player_title));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertFalse(RecorderService.paused);
        assertTrue(RecorderService.isRecording());
    }

    @Test
    public void playsTheCurrentFileWithProgressSeekAndStop() {
        startMain();
        record(600);
        renameDialog().dismiss();
        click(R.id.btn_play);
        assertEquals("00:10", text(R.id.tv_recorder_end_time_play));
        SeekBar bar = (SeekBar) view(R.id.progressBar_recorder_player);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(view(R.id.btn_record).isEnabled());
        // The seek to 5000 ms plus a touch, then a second of looper time, must put the position
        // text at 00:05 or later; comparing the strings works because both are zero-padded mm:ss.
        bar.setProgress(5000);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(text(R.id.tv_recorder_start_time_play).compareTo("00:05") >= 0);
        // The second press stops playback, hides the bar and enables recording again.
        click(R.id.btn_play);
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(view(R.id.btn_record).isEnabled());
    }

    @Test
    public void playingAgainKeepsOneProgressLoopAndTheEndOrTheScreenClosingEndsIt() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created, to check the state of the last one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        startMain();
        record(600);
        renameDialog().dismiss();
        click(R.id.btn_play);
        click(R.id.btn_play);
        click(R.id.btn_play);
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(3, ShadowLog.getLogs().stream().filter(log -> log.tag.startsWith("currentPosition")).count());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
        assertEquals(View.GONE, view(R.id.progressBar_recorder_player).getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());

        click(R.id.btn_play);
        click(R.id.btn_play);
        controller.pause().stop().destroy();
        idle();
        // Duration.ZERO means no task is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void theMinuteTickTakesTheFileDurationAndReleasesItsPlayer() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        startMain();
        click(R.id.btn_record);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RecorderService.getFilePath()), new ShadowMediaPlayer.MediaInfo(75000, 0));
        RecorderService.recordSeconds = 59;
        waitMs(1500);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        waitMs(1000);
        assertTrue(text(R.id.recoder_timer), text(R.id.recoder_timer).compareTo("01:15") >= 0);
    }

    @Test
    public void renameDialogIgnoresAnEmptyNameWarnsOfATakenOneAndClosesOnTheSameName() throws Exception {
        startMain();
        File file = record(600);
        android.app.Dialog dialog = renameDialog();
        rename(dialog, "");
        assertTrue(dialog.isShowing());
        // Puts a taken.mp3 in the folder so that name is in use.
        recording("taken.mp3", 0);
        rename(dialog, "taken");
        assertEquals(string(R.string.title_warning_file_exist), alertMessage());
        assertTrue(dialog.isShowing());
        rename(dialog, "memo");
        assertFalse(dialog.isShowing());
        File renamed = new File(folder(), "memo.mp3");
        assertTrue(renamed.exists());
        assertFalse(file.exists());
        assertEquals(renamed.getPath(), text(R.id.recoder_status));

        click(R.id.img_bar_rename);
        dialog = renameDialog();
        rename(dialog, "memo");
        assertFalse(dialog.isShowing());
        assertTrue(renamed.exists());
    }

    @Test
    public void deletesTheCurrentFileAfterConfirmationAndResetsTheScreen() {
        startMain();
        File file = record(600);
        renameDialog().dismiss();
        click(R.id.img_bar_del);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertEquals("00:00", text(R.id.recoder_timer));
        assertFalse(view(R.id.btn_play).isEnabled());
        assertEquals(View.GONE, view(R.id.img_bar_del).getVisibility());
    }

    @Test
    public void sharesTheCurrentFileThroughTheChooser() {
        startMain();
        File file = record(600);
        click(R.id.img_bar_share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + file.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void noStorageOrNoRoomRefusesToRecordAndFullStorageStopsTheRecording() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        startMain();
        assertEquals(string(R.string.Recording_remain) + " Unknown", text(R.id.recoder_remain));
        click(R.id.btn_record);
        assertEquals(string(R.string.insert_sd_card), alertMessage());
        assertFalse(RecorderService.isRecording());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeBlocks(0);
        click(R.id.btn_record);
        assertEquals(string(R.string.storage_is_full), alertMessage());
        assertFalse(RecorderService.isRecording());
        waitMs(1200);
        assertEquals("00:00", text(R.id.recoder_timer));
        assertNotEquals(string(R.string.Recording), text(R.id.tv_player_title));

        setFreeBlocks(1000);
        click(R.id.btn_record);
        assertTrue(RecorderService.isRecording());
        waitMs(600);
        // Dismissed so the alert checked afterwards is a new one.
        alert().dismiss();
        setFreeBlocks(0);
        waitMs(1200);
        assertFalse(RecorderService.isRecording());
        assertEquals(string(R.string.storage_is_full), alertMessage());
        assertTrue(alert().isShowing());
    }

    /**
     * Sets a list preference as its screen would, which stores the value in the shared preferences
     * the getters read.
     */
    private void choose(PreferenceActivity settings, String key, String value) {
        ((ListPreference) settings.findPreference(key)).setValue(value);
    }

    @Test
    public void theSettingsChosenOnItsScreenMakeTheNextRecording() throws Exception {
        startMain();
        click(R.id.img_bar_settings);
        Intent intent = nextStarted();
        assertEquals(SoundRecorderPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        PreferenceActivity settings = Robolectric.buildActivity(SoundRecorderPreferenceActivity.class, intent).setup().get();
        choose(settings, "pref_sampling_rate", "22050");
        choose(settings, "pref_channels", "2");
        choose(settings, "pref_bit_rate", "64");
        assertArrayEquals(new int[]{2, 8, 0, 0}, mp3Header(record(1200)));
        renameDialog().dismiss();
        choose(settings, "pref_format", "ogg");
        File ogg = record(600);
        assertTrue(ogg.getName().endsWith(".ogg"));
        // 22050 * 2 * 2 / 4 = 22050 bytes, a quarter second of raw 16-bit stereo at this rate.
        assertTrue(ogg.length() > 22050 * 2 * 2 / 4);
        renameDialog().dismiss();

        EditTextPreference storage = (EditTextPreference) settings.findPreference("pref_storage_path");
        // A path under a missing folder makes recording fail with the check-card alert; the pause
        // and resume let the activity read the changed setting before the next attempt.
        storage.setText(new File(folder(), "missing/level").getPath());
        controller.pause().resume();
        click(R.id.btn_record);
        assertEquals(string(R.string.check_your_ad_card), alertMessage());
        assertFalse(RecorderService.isRecording());
        assertNotEquals(string(R.string.Recording), text(R.id.tv_player_title));
        // Recording into this folder works, and a rename keeps the file there with the .ogg
        // extension.
        File chosen = new File(ogg.getParentFile(), "chosen");
        storage.setText(chosen.getPath());
        controller.pause().resume();
        assertEquals(chosen, record(600).getParentFile());
        rename(renameDialog(), "memo");
        assertTrue(new File(chosen, "memo.ogg").exists());
    }

    @Test
    public void theNotificationStaysWhileRecordingAndBackWhenIdleRemovesIt() {
        startMain();
        click(R.id.btn_record);
        runStartedService();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(62343238));
        main.onBackPressed();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
        click(R.id.btn_record);
        main.onBackPressed();
        assertNull(shadowOf(notifications).getNotification(62343238));
        assertTrue(main.isFinishing());
    }

    @Test
    public void theRecreatedScreenComesBackRecordingWithItsRemainingTimeAndStopsTheSameFile() throws Exception {
        // Stored before the screen starts, so the first recording already uses 64 kbit/s.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_bit_rate", "64").commit();
        setFreeBlocks(2560);
        startMain();
        click(R.id.btn_record);
        waitMs(1200);
        String path = RecorderService.getFilePath();
        // recreate destroys and rebuilds the activity while the static capture keeps running.
        controller.recreate();
        main = controller.get();
        // 2560 blocks of 4096 bytes at 64 kbit/s: 10240 KB / 8 KB a second
        assertEquals(string(R.string.Recording_remain) + " 21:20", text(R.id.recoder_remain));
        // The new screen shows the Recording title and the same path, keeps the timer and the
        // level meter running, and its record button stops the original capture. The file keeps
        // its path and has a 64 kbit/s MPEG-1 mono header, {3, 5, 0, 3}.
        assertEquals(string(R.string.Recording), text(R.id.tv_player_title));
        assertEquals(path, text(R.id.recoder_status));
        waitMs(1200);
        assertNotEquals("00:00", text(R.id.recoder_timer));
        assertTrue(((BarLevelDrawable) view(R.id.bar_level_drawable_view)).getLevel() > 0.5);
        click(R.id.btn_record);
        assertFalse(RecorderService.isRecording());
        assertEquals(path, RecorderService.getFilePath());
        assertArrayEquals(new int[]{3, 5, 0, 3}, mp3Header(new File(path)));
    }

    @Test
    public void proPromptComesOnTheFourthAndNinthStartUntilNo() {
        for (int start = 1; start <= 14; start++) {
            startMain();
            boolean prompted = alert() != null && alert().isShowing()
                    && string(R.string.msg_buy_pro).equals(alertMessage().toString());
            assertEquals("start " + start, start == 4 || start == 9, prompted);
            if (start == 4) {
                press(DialogInterface.BUTTON_NEUTRAL);
            } else if (start == 9) {
                press(DialogInterface.BUTTON_NEGATIVE);
            }
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void proPromptYesOpensTheStoreListing() {
        // A stored count of 4 makes this start prompt; Yes opens the market details page of the
        // package and stores PREF_PRO_CONTINUE_SHOW_DIALOG as false.
        app.getSharedPreferences("PREF_PRO_VERSION", 0).edit().putInt("PREF_PRO_COUNT_VALUE", 4).commit();
        startMain();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.elvevik.arduin.voicerecord"), nextStarted().getData());
        assertFalse(app.getSharedPreferences("PREF_PRO_VERSION", 0).getBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", true));
    }

    @Test
    public void moreAppsRatingAndAdsGoThroughTheirStandIns() {
        startMain();
        assertTrue(alert().isShowing());
        assertEquals(View.GONE, view(R.id.adView).getVisibility());
        click(R.id.img_bar_xface);
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }
}
