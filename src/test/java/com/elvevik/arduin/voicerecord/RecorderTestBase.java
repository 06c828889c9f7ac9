/*
 * Gives each test a device ready to record and a known process state. setUpDevice prepares
 * storage, permissions and a paced tone microphone before every test, and resetProcessState clears
 * the static recorder fields, timer and broadcast manager afterwards, because they outlive any one
 * activity. The file helpers place recordings where the recorder's preferences point. The dialog
 * helpers always act on the most recently shown dialog, so a test must use them before another
 * dialog appears. idle and waitMs decide when the work posted to the main looper runs.
 */
package com.elvevik.arduin.voicerecord;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.android.misoundrecorder.Recorder;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Timer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A device as the recorder needs it: storage mounted with room, permissions granted and a
 * microphone that hands a 440 Hz tone at its real rate. Resets the recorder's process state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RecorderTestBase {
    protected Application app;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // That is 100000 free blocks out of 200000.
        setFreeBlocks(100000);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The provider is asked once for each AudioRecord, and record gives that recorder's rate
        // and channel count.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Counts the frames handed out so far, so the tone continues smoothly from one read to
            // the next.
            long frame;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int channels = record.getChannelCount();
                for (int i = 0; i < size; i++) {
                    // Samples are interleaved, so every channel of a frame gets the same value: in
                    // stereo, i = 0 and i = 1 both fall in frame + 0. The phase is
                    // 2π·440·frame/rate.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame + i / channels) / record.getSampleRate()));
                }
                frame += size / channels;
                // Sleeps for as long as the samples last: 4410 mono shorts at 44100 Hz sleep 100
                // ms, so recorded time follows wall time, which waitMs relies on.
                sleep(size * 1000L / channels / record.getSampleRate());
                return size;
            }
        });
    }

    @After
    public void resetProcessState() throws Exception {
        new Recorder(app).stopRecording();
        // get(null) requires recordTimer to be a static field. A timer left running would fire
        // into the next test.
        Field timer = MainActivity.class.getDeclaredField("recordTimer");
        timer.setAccessible(true);
        if (timer.get(null) != null) {
            ((Timer) timer.get(null)).cancel();
        }
        // These fields are static and would carry one test's recording state into the next.
        RecorderService.recordState = RecorderService.STATE_STOPPED;
        RecorderService.paused = false;
        RecorderService.recordSeconds = 0;
        RecorderService.setFilePath(null);
        MainActivity.stopHandled = false;
        // Receivers of screens that a test left open would answer the next test's broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the singleton cleared, the next test's screens register with a new manager.
        broadcasts.set(null, null);
    }

    protected void setFreeBlocks(int blocks) {
        // The arguments are the total, free and available block counts for the external storage
        // path.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, blocks, blocks);
    }

    protected File folder() {
        // The folder comes from the recorder's preference, and mkdirs creates it when it is
        // missing.
        File folder = new File(SoundRecorderPreferenceActivity.getStoragePath(app));
        folder.mkdirs();
        return folder;
    }

    /** A recording file as the recorder leaves it, known to the host's media player. */
    protected File recording(String name, long modified) throws Exception {
        File file = new File(folder(), name);
        Files.write(file.toPath(), new byte[]{(byte) 0xFF, (byte) 0xFB, 0, 0});
        // Modification times in milliseconds decide the order of the list, newest first.
        file.setLastModified(modified);
        // Registers a 10000 ms duration and no preparation delay, so the shadow player can open
        // and play the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return file;
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** Lets real time pass, then runs what the main looper was handed meanwhile. */
    protected static void waitMs(long ms) {
        sleep(ms);
        idle();
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper, which is where clicks, broadcasts and timer
        // posts take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog alert() {
        // Null when no alert has been shown since the last reset.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the latest alert dialog, as DialogInterface.BUTTON_POSITIVE. */
    protected static void press(int button) {
        // Throws if no alert is showing, because alert() then gives null.
        alert().getButton(button).performClick();
        idle();
    }

    protected static CharSequence alertMessage() {
        return shadowOf(alert()).getMessage();
    }

    protected static Dialog renameDialog() {
        // Returns the latest dialog of any kind, alerts included, so call it right after the
        // rename dialog opens.
        return ShadowDialog.getLatestDialog();
    }

    /** Types a name into the rename dialog and presses OK. */
    protected static void rename(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText(name);
        // The idle afterwards lets the OK handler's posted work finish before the test asserts.
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
    }
}
