/*
 * Runs the recorder screen: a Recorder captures audio to a timestamped file, a MediaPlayer plays
 * the latest file back, and the shared state lives in static RecorderService fields (recording
 * flag, paused, recordState, recordSeconds, current file path). Button listeners and three local
 * broadcast receivers feed the same start, stop, pause and rename paths. updateUiState then shows
 * or hides the controls for each ActCode value. A once-per-second Timer advances the elapsed time
 * and checks free storage during recording, and a Handler loop moves the playback seek bar.
 * onCreate must find the views before setupListeners and before the receivers are registered, and
 * onDestroy unregisters all three receivers.
 */
package com.elvevik.arduin.voicerecord;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources.NotFoundException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.Recorder;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.android.misoundrecorder.StorageHelper;
import com.banana.lib.AppSelfLib;
import com.banana.lib.CoreService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.speech.levelmeter.BarLevelDrawable;
import com.google.speech.levelmeter.AudioBufferListener;
import com.elvevik.arduin.voicerecord.util.ActCode;
import com.elvevik.arduin.voicerecord.util.PermissionUtil;
import com.elvevik.arduin.voicerecord.util.FileRenamer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Gets raw sample buffers through onAudioBuffer to drive the level meter. All other work runs on
 * the UI thread, from listeners, receivers, the Timer hop in startRecordTimer and the Handler
 * loop.
 */
public class MainActivity extends Activity implements AudioBufferListener {
    /**
     * Static, so it outlives a single activity instance. A cancelled Timer cannot be scheduled
     * again, so startRecordTimer always builds a new one, and showPausedState and
     * resetRecordingState cancel it to stop the elapsed-time ticks.
     */
    private static Timer recordTimer;
    private static TimerTask recordTimerTask;
    /**
     * onCreate sets this true just before it tests it, so the record tab is highlighted on every
     * creation.
     */
    static boolean activityCreated = false;
    /**
     * Set true after a stop has been processed and false when a new recording is requested. The
     * broadcast receiver checks it so a stop is not handled twice, and onAudioBuffer() shows a zero
     * level while it is true.
     */
    static boolean stopHandled;
    private Recorder recorder;
    LinearLayout permissionLayout;
    private ImageView recordStateImage;
    private ImageView renameButton;
    private ImageView moreAppsButton;
    private ImageView deleteButton;
    private ImageView shareButton;
    private ImageView saveStatusImage;
    private ImageButton settingsButton;
    private ImageButton recordButton;
    private ImageButton playListButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton recordTabButton;
    private TextView statusText;
    private TextView playEndTime;
    private TextView playStartTime;
    private TextView recordTimerText;
    private TextView remainText;
    private TextView recordTabText;
    private TextView titleText;
    private Context appContext;
    private LinearLayout statusLayout;
    private SeekBar progressBar;
    /**
     * Set in onAudioBuffer() and cleared inside the runnable it posts to the UI thread, so it is
     * volatile and both sides see the latest value.
     */
    private volatile boolean levelBusy;
    private String currentFilePath;
    /**
     * Reloaded from preferences in onCreate and onResume. The dialogs strip it from the front of a
     * full path to get the bare file name, and startRecording creates it as a folder when it is
     * missing.
     */
    private String storagePath = "";
    private String fileName;
    /**
     * Read from preferences when recording starts and on resume. updateRemainingTime turns it into
     * kilobytes per second to estimate recording time left.
     */
    private int bitRate;
    /**
     * Both are in milliseconds, as reported by MediaPlayer.
     */
    private int playPosition = 0;
    private int playDuration = 0;
    /**
     * Text placed before the remaining-time or size value in remainText, loaded from resources in
     * onCreate.
     */
    private String remainLabel = "";
    /**
     * Format string with three number slots (hours, minutes, seconds), used only when a time
     * reaches one hour.
     */
    private String timerFormat = "";
    /**
     * Kept in a field so the button handlers inside showDeleteDialog can dismiss the dialog they
     * belong to.
     */
    private AlertDialog deleteDialog;
    private BarLevelDrawable levelDrawable;
    /**
     * Exponential moving average of the buffer RMS. Each new buffer adds 10 percent of its RMS to
     * 90 percent of the old value, because smoothing is 0.9.
     */
    private double smoothedPower;
    private double smoothing = 0.9;
    /**
     * Added to the decibel value before it is divided by 60 to make the meter level.
     */
    private double levelOffset = 10;
    /**
     * 2500 / 10^4.5, about 0.0791; onAudioBuffer() uses it to turn the RMS into decibels.
     */
    private double levelScale = 2500 / Math.pow(10, 90 / 20.0);
    /**
     * Remembers which action to run once the interstitial closes: ACTION_OPEN_STORE,
     * ACTION_OPEN_SETTINGS, or 0 for none. onAdClosed resets it to 0.
     */
    private int pendingAction = 0;
    private int ACTION_OPEN_STORE = 1;
    private int ACTION_OPEN_SETTINGS = 2;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Handles service broadcasts on the recorder action. An intent carries either a recording
     * flag, which updates the recorder state and may run the stop path, or an error code, which
     * goes to the recorder. An intent with neither extra changes nothing.
     */
    private BroadcastReceiver recordStateReceiver = new BroadcastReceiver() {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            try {
                if (intent.hasExtra("is_recording")) {
                    boolean isRecording = intent.getBooleanExtra("is_recording", false);
                    // Keeps the Recorder's state in step with what the service reports before any
                    // UI work happens.
                    recorder.setState(isRecording ? RecorderService.STATE_RECORDING : RecorderService.STATE_STOPPED);
                    if (!isRecording) {
                        // A stop reported by the service is handled only while stopHandled
                        // is still false. A stop already done from the record button is therefore
                        // not repeated.
                        if (!stopHandled) {
                            stopHandled = true;
                            resetRecordingState();
                            recordStateImage.setImageResource(R.drawable.mic_recording_stop);
                            updateUiState(ActCode.CODE_RECORDING_STOP);
                        }
                    }
                } else if (intent.hasExtra("error_code")) {
                    int errorCode = intent.getIntExtra("error_code", 0);
                    // hasExtra was checked first, so the default 0 is used only if the extra is
                    // present but not an int.
                    recorder.setError(errorCode);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Pauses recording while a call is active and resumes it when the call state returns to idle.
     * A missing extra reads as -1, which is not CALL_STATE_IDLE (0), so that intent pauses an
     * active recording.
     */
    private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            try {
                int callState = intent.getIntExtra("call_state", -1);
                if (callState != TelephonyManager.CALL_STATE_IDLE) {
                    // Only an active recording is paused. A call while nothing is recording leaves
                    // the state alone.
                    if (RecorderService.isRecording()) {
                        RecorderService.paused = true;
                        RecorderService.recordState = RecorderService.STATE_PAUSED;
                        showPausedState();
                    }
                } else {
                    // paused is shared with the pause button, so an idle call state also resumes a
                    // recording the user paused by hand.
                    if (RecorderService.paused) {
                        RecorderService.paused = false;
                        RecorderService.recordState = RecorderService.STATE_RECORDING;
                        showResumedState();
                        pauseButton.clearAnimation();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * A non-empty path becomes the current file and its name is shown. An empty or absent path is
     * treated as a deletion. If the intent has no extras bundle, getString throws inside the try
     * and the exception is only logged.
     */
    private BroadcastReceiver fileActionReceiver = new BroadcastReceiver() {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            try {
                Bundle data = intent.getExtras();
                String filePath = data.getString(ActCode.EXTRA_FILE_PATH);
                if (filePath != null && filePath.length() > 0) {
                    RecorderService.setFilePath(filePath);
                    updateUiState(ActCode.CODE_UPDATE_FILE_NAME);
                } else {
                    // The UI reset runs first because it stops playback of the old file. The
                    // service path is cleared only after that.
                    updateUiState(ActCode.CODE_MENU_DELETE_FILE);
                    RecorderService.clearFilePath(context);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    private StorageHelper storageHelper;
    private MediaPlayer mediaPlayer;
    /**
     * Set true by startPlayback and false by stopPlayback and at the end of playback. The play
     * button's click handler uses it to choose between starting and stopping.
     */
    boolean playing = false;
    private Handler handler = new Handler();
    /**
     * A single shared instance, so removeCallbacks(progressUpdater) can cancel the pending
     * one-second repost of updatePlaybackProgress.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updatePlaybackProgress();
        }
    };
    boolean stopped = true;
    /**
     * -1 means no size limit. startRecordingFile passes a limit to StorageHelper only when this
     * differs from -1.
     */
    private long maxFileSize = -1;

    /**
     * Builds, shows and returns an alert whose single OK button only dismisses it.
     */
    private AlertDialog showMessageDialog(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                ).create();
        dialog.show();
        return dialog;
    }

    /**
     * Returns null and shows nothing when either path is null. Confirming deletes the file. The UI
     * resets to the no-file state only when File.delete reports success, and the dialog closes in
     * both cases.
     */
    private AlertDialog showDeleteDialog(String title, String message, final String filePath) {
        if (filePath == null || storagePath == null) {
            return null;
        }
        // The result is used only in the message text.
        String onlyFileName = filePath.replaceFirst(Pattern.quote(storagePath), "");
        deleteDialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(title)
                .setMessage(message + " " + onlyFileName)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getResources().getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                File toDel = new File(filePath);
                                if (toDel.delete()) {
                                    updateUiState(ActCode.CODE_MENU_DELETE_FILE);
                                }
                                deleteDialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(getResources().getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteDialog.dismiss();
                            }
                        }
                )
                .create();
        deleteDialog.show();
        return deleteDialog;
    }

    /**
     * Seeks only while the player is actually playing. A bar drag on a stopped or released player
     * does nothing, and a player in the wrong state only logs the IllegalStateException.
     */
    private void seekPlayer(int seekPos) {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(seekPos);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a duration for the end-time label. For example, 125000 ms gives 125 s and "02:05",
     * and 3725000 ms gives 3725 s, which reaches an hour and goes through timerFormat as 1, 2, 5.
     * Anything under one second is shown as one second.
     */
    private void showPlayTime(long durationMs) {
        long totalSecs = durationMs / 1000;
        if (totalSecs == 0) {
            totalSecs = 1;
        }
        String endTimeString;
        if (totalSecs >= 3600) {
            endTimeString = String.format(Locale.US, timerFormat, totalSecs / 3600, totalSecs / 60 % 60, totalSecs % 60);
        } else {
            endTimeString = String.format(Locale.US, "%02d:%02d", totalSecs / 60 % 60, totalSecs % 60);
        }
        playEndTime.setText(endTimeString);
    }

    /**
     * Shows a rename dialog that edits only the base name. The extension and storagePath stay
     * fixed. For the stored path "<storagePath>/memo.mp3", the box shows "memo", and typing "talk"
     * renames the file to "<storagePath>/talk.mp3".
     */
    private void showRenameDialog(String fullFilePath, boolean isRecFile) {
        if (fullFilePath == null || storagePath == null) {
            return;
        }
        // Stripping storagePath leaves a name that starts with the separator, e.g. "/memo.mp3".
        final String relativePath = fullFilePath.replaceFirst(Pattern.quote(storagePath), "");
        // Taken from the first dot, so "a.b.mp3" keeps ".b.mp3" as its extension and the edit box
        // shows only "a".
        final String extension = relativePath.substring(relativePath.indexOf("."));
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_rename_file);
        try {
            // The dialog is 80 percent of the screen width. On a 1080-pixel-wide display that is
            // 864 pixels.
            int newWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
            dialog.getWindow().setLayout(newWidth, LayoutParams.WRAP_CONTENT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Back and outside taps cannot close it, so the OK and cancel buttons are the only ways
        // out.
        dialog.setCancelable(false);
        TextView okButton = (TextView) dialog.findViewById(R.id.btn_ok);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.btn_cancel);

        String strOk = getResources().getString(android.R.string.ok);
        String strCancel = getResources().getString(android.R.string.cancel);
        okButton.setText(strOk);
        cancelButton.setText(strCancel);
        final EditText nameEdit = (EditText) dialog.findViewById(R.id.edt_file_name);
        try {
            // Shows the search action key and keeps the keyboard from going full-screen. The input
            // type turns off suggestions so the typed name is not altered.
            nameEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            nameEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        nameEdit.setText(relativePath.substring(1, relativePath.indexOf(".")));
        // Puts the cursor after the prefilled name so typing appends to it.
        nameEdit.setSelection(nameEdit.getText().length());
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldFileName = relativePath;
                String newName = nameEdit.getText().toString();
                // An empty name is ignored and the dialog stays open.
                if (newName.equalsIgnoreCase("")) {
                    return;
                }
                // An unchanged name closes the dialog without touching the file.
                if (newName.equals(relativePath.substring(1, relativePath.indexOf(".")))) {
                    dialog.dismiss();
                } else {
                    String newFileName = "/" + newName + extension;
                    File fileTest = new File(storagePath + newFileName);
                    // If a file with the new name already exists, a warning is shown and this
                    // dialog stays open so another name can be tried.
                    if (fileTest.exists()) {
                        String msgTitle = getString(R.string.title_warning);
                        String msgWarning = getString(R.string.title_warning_file_exist);
                        showMessageDialog(msgTitle, msgWarning);
                    } else {
                        // On success the service path is moved to the new name and the status line
                        // is refreshed. On failure a warning is shown. The dialog closes in both
                        // cases.
                        boolean renameSuccess = FileRenamer.renameFile(storagePath, oldFileName, newFileName);
                        if (renameSuccess) {
                            RecorderService.setFilePath(storagePath + newFileName);
                            updateUiState(ActCode.CODE_UPDATE_FILE_NAME);
                        } else {
                            String msgTitle = appContext.getString(R.string.title_warning);
                            String msgWarning = "Error, File was not be renamed!";
                            showMessageDialog(msgTitle, msgWarning);
                        }
                        dialog.dismiss();
                    }
                }
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Saves whether the upgrade prompt may appear again. The launch counter is read and written
     * back unchanged (default 1), so answering does not reset the schedule in checkProPrompt.
     */
    private void saveProState(boolean showProDialog) {
        SharedPreferences prefs = getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE);
        int count = prefs.getInt("PREF_PRO_COUNT_VALUE", 1);
        Editor editor = prefs.edit();
        editor.putBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", showProDialog);
        editor.putInt("PREF_PRO_COUNT_VALUE", count);
        editor.apply();
    }

    /**
     * Sets visibility and enabled state of the controls for one ActCode. Each branch returns after
     * its changes, and a code that matches no branch leaves the screen as it is.
     */
    private void updateUiState(int actCode) {

        // No file yet: playback is disabled and the rename, delete, share and pause controls are
        // hidden.
        if (actCode == ActCode.CODE_RECORD_INIT) {
            Log.d("status", "ActCode.CODE_RECORD_INIT");
            playButton.setEnabled(false);
            playButton.setImageResource(R.drawable.play_disabled_icon);
            remainText.setVisibility(View.VISIBLE);

            playEndTime.setVisibility(View.GONE);
            playStartTime.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            pauseButton.setEnabled(false);
            pauseButton.setVisibility(View.GONE);
            return;
        }
        // Recording: the record button shows the stop icon, play is hidden and disabled, and pause
        // is shown and enabled.
        if (actCode == ActCode.CODE_RECORDING_START) {

            titleText.setText(getString(R.string.Recording));

            recordButton.setImageResource(R.drawable.player_stop_002);

            playButton.setImageResource(R.drawable.play_disabled_icon);
            playButton.setEnabled(false);

            remainText.setVisibility(View.VISIBLE);

            playEndTime.setVisibility(View.GONE);
            playStartTime.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);

            statusText.setVisibility(View.VISIBLE);
            saveStatusImage.setVisibility(View.VISIBLE);

            statusLayout.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);

            pauseButton.setEnabled(true);
            pauseButton.setVisibility(View.VISIBLE);
            return;
        }
        // After a recording stops: play and the file actions come back, and the record button
        // shows the record icon again.
        if (actCode == ActCode.CODE_RECORDING_STOP) {

            titleText.setText(getString(R.string.recorder_tab));

            Log.d("status", "ActCode.CODE_RECORDING_STOP");

            recordButton.setImageResource(R.drawable.recordhot_48);

            playButton.setEnabled(true);
            playButton.setImageResource(R.drawable.player_play);

            renameButton.setEnabled(true);
            renameButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);

            statusLayout.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);

            pauseButton.setEnabled(false);
            pauseButton.setVisibility(View.GONE);
            return;
        }
        // During playback recording is disabled, the seek bar and both time labels are shown, and
        // the file actions are hidden so the playing file is not renamed, deleted or shared.
        if (actCode == ActCode.CODE_MEDIA_PLAYING) {

            Log.d("status", "ActCode.CODE_MEDIA_PLAYING");
            playEndTime.setVisibility(View.VISIBLE);
            playStartTime.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.player_stop_002);

            recordButton.setEnabled(false);
            recordButton.setImageResource(R.drawable.record_disabled_icon);
            remainText.setVisibility(View.INVISIBLE);

            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);

            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);

            statusText.setVisibility(View.GONE);
            saveStatusImage.setVisibility(View.GONE);

            statusLayout.setVisibility(View.GONE);

            pauseButton.setEnabled(false);
            pauseButton.setVisibility(View.GONE);
            return;
        }
        // Playback has ended: recording is enabled again, the time labels are emptied and hidden,
        // and the file actions return.
        if (actCode == ActCode.CODE_MEDIA_STOPED) {

            Log.d("status", "ActCode.CODE_MEDIA_STOPED");
            playButton.setImageResource(R.drawable.player_play);

            recordButton.setEnabled(true);
            recordButton.setImageResource(R.drawable.recordhot_48);
            recordButton.setVisibility(View.VISIBLE);

            playEndTime.setVisibility(View.GONE);
            playStartTime.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            remainText.setVisibility(View.VISIBLE);
            playStartTime.setText("");
            playEndTime.setText("");

            renameButton.setEnabled(true);
            renameButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);

            statusText.setVisibility(View.VISIBLE);
            saveStatusImage.setVisibility(View.VISIBLE);

            statusLayout.setVisibility(View.VISIBLE);

            pauseButton.setEnabled(false);
            pauseButton.setVisibility(View.GONE);
            return;
        }

        // After the file is gone, this returns to the no-file layout and resets the elapsed time
        // to 00:00.
        if (actCode == ActCode.CODE_MENU_DELETE_FILE) {
            Log.d("status", "ActCode.CODE_MENU_DELETE_FILE");
            // stopPlayback itself runs the media-stopped branch when a player exists, which shows
            // the file actions again. The hiding below must therefore come after this call.
            stopPlayback();
            playButton.setEnabled(false);
            playButton.setImageResource(R.drawable.play_disabled_icon);
            remainText.setVisibility(View.VISIBLE);
            recordTimerText.setText("00:00");
            statusText.setText("");

            playEndTime.setVisibility(View.GONE);
            playStartTime.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);

            statusText.setVisibility(View.GONE);
            saveStatusImage.setVisibility(View.INVISIBLE);

            pauseButton.setEnabled(false);
            pauseButton.setVisibility(View.GONE);
            return;
        }

        // Shows the service's current path in the status line. No other control changes.
        if (actCode == ActCode.CODE_UPDATE_FILE_NAME) {
            String fullFileName = RecorderService.getFilePath();
            statusText.setText(fullFileName);
        }
    }

    /**
     * Reads every recording setting from preferences, creates a new Recorder, and resets
     * StorageHelper and gives it the bit rate before starting. prefix is the timestamp name from
     * startRecording. The extension is ".ogg" when the Ogg setting is on and ".mp3" otherwise.
     */
    private boolean startRecordingFile(String path, String prefix) {
        int samplingRate = SoundRecorderPreferenceActivity.getSamplingRate(MainActivity.this);
        int numberOfChannels = SoundRecorderPreferenceActivity.getNumberOfChannels(MainActivity.this);
        bitRate = SoundRecorderPreferenceActivity.getBitRate(MainActivity.this);
        int qualityValue = SoundRecorderPreferenceActivity.getQuality(MainActivity.this);
        float gain = SoundRecorderPreferenceActivity.getGain(MainActivity.this);
        boolean useOgg = SoundRecorderPreferenceActivity.isOggFormat(MainActivity.this);
        String extension = ".mp3";
        if (useOgg) {
            extension = ".ogg";
        }

        recorder = new Recorder(MainActivity.this);
        storageHelper.reset();
        storageHelper.setBitRate(bitRate, numberOfChannels);
        // Returns whether the recorder started. The status update and size limit below still run
        // either way.
        boolean isStarted = recorder.startRecording(prefix, extension, maxFileSize, samplingRate, numberOfChannels, bitRate, qualityValue, gain, useOgg);
        try {
            // Shows the path of the file being written. An exception here, such as a missing
            // record file, is only logged.
            String fileFullPath = recorder.getRecordFile().getAbsolutePath();
            if (fileFullPath != null) {
                statusText.setText(fileFullPath);
                saveStatusImage.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (maxFileSize != -1) {
            storageHelper.setFileSizeLimit(recorder.getRecordFile(), maxFileSize);
        }
        return isStarted;
    }

    /**
     * Sends recordMode to the service only while RecorderService.isRecording() is true. Otherwise
     * the call does nothing.
     */
    private void startRecorderService(int recordMode) {
        if (RecorderService.isRecording()) {
            Intent intent = new Intent(MainActivity.this, RecorderService.class);
            intent.putExtra("action_type", recordMode);
            startService(intent);
        }
    }

    /**
     * The banner stays hidden until an ad loads. The interstitial is preloaded and loaded again
     * after every close, so the next click can show one. Its close callback runs the action saved
     * in pendingAction.
     */
    private void initAds() {
        adView = (AdView) findViewById(R.id.adView);
        if (adView != null) {
            adView.setVisibility(View.GONE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            interstitialAd = new InterstitialAd(MainActivity.this);
            interstitialAd.setAdUnitId(getString(R.string.str_ads_full_settings_voice_recorder));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }

                // Runs the action that the click handler put off until the ad closed, clears it,
                // and requests the next ad.
                @Override
                public void onAdClosed() {
                    if (pendingAction == ACTION_OPEN_STORE) {
                        try {
                            AppSelfLib.openGooglePlayNewApp(appContext);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (pendingAction == ACTION_OPEN_SETTINGS) {
                        Intent intent = new Intent(appContext, SoundRecorderPreferenceActivity.class);
                        startActivity(intent);
                    }
                    pendingAction = 0;
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                    super.onAdClosed();
                }
            });
            AdRequest interstitialRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(interstitialRequest);
        }
    }

    /**
     * Counts launches and shows the upgrade prompt on the 4th and then every 5th after that (4, 9,
     * 14, ...). For count 9, (9 - 4) % 5 is 0, so it shows, and for count 7 it does not. It runs
     * only when the package name matches the literal, and it stops for good once the saved flag is
     * false.
     */
    private void checkProPrompt() {
        try {
            String key = "com.elvevik.arduin.voicerecord";
            String packageName = getPackageManager().getPackageInfo(this.getPackageName(), 0).packageName;
            if (!packageName.equals(key)) {
                return;
            }
            SharedPreferences prefs = getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE);
            boolean isAllowShowing = true;
            int count = 1;
            try {
                isAllowShowing = prefs.getBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", true);
            } catch (Exception ex) {
            }
            if (!isAllowShowing) {
                return;
            }

            try {
                count = prefs.getInt("PREF_PRO_COUNT_VALUE", 1);
            } catch (Exception ex) {
            }
            if (count == 4) {
                showBuyProDialog();
            } else {
                if (count > 4 && (count - 4) % 5 == 0) {
                    showBuyProDialog();
                }
            }
            // builder.show in showBuyProDialog does not block. The incremented count is therefore
            // stored before the user answers, and saveProState later writes that new value back.
            int nextCount = count + 1;
            prefs = getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE);
            Editor editor = prefs.edit();
            editor.putInt("PREF_PRO_COUNT_VALUE", nextCount);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * "Later" keeps the prompt active. "No" and "Yes" both turn it off, and "Yes" also opens the
     * store listing.
     */
    private void showBuyProDialog() {

        try {
            Builder builder = new Builder(this);
            builder.setMessage(R.string.msg_buy_pro);

            builder.setNeutralButton(R.string.btn_later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveProState(true);
                }
            });

            builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveProState(false);
                    dialog.cancel();
                }
            });

            builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveProState(false);
                    openStoreListing();
                }
            });

            builder.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tries the store app's market scheme first. If no activity handles it, it opens the web page
     * for the same package id.
     */
    private void openStoreListing() {
        String appName = "com.elvevik.arduin.voicerecord";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
        }
    }

    /**
     * Attaches every click and seek handler. It must run after onCreate has found the views,
     * because each handler is set on a field that would otherwise be null.
     */
    private void setupListeners() {
        moreAppsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // When an interstitial is ready, it is shown and the store opens later from
                // onAdClosed through pendingAction. Without one, the store opens at once.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    pendingAction = ACTION_OPEN_STORE;
                } else {
                    try {
                        AppSelfLib.openGooglePlayNewApp(appContext);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        settingsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(appContext, SoundRecorderPreferenceActivity.class);
                startActivity(intent);
            }
        });
        recordButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // The action follows RecorderService's state, not the local flags. stopHandled
                    // is set true before resetRecordingState so the service's later stop broadcast
                    // is not processed a second time.
                    if (RecorderService.isRecording()) {

                        stopHandled = true;
                        resetRecordingState();
                        recordStateImage.setImageResource(R.drawable.mic_recording_stop);
                        updateUiState(ActCode.CODE_RECORDING_STOP);
                    } else {
                        // Cleared before starting, so the next stop broadcast is handled and the
                        // level meter shows live values again.
                        stopHandled = false;
                        if (startRecording()) {
                            recordStateImage.setImageResource(R.drawable.mic_recording);
                            updateUiState(ActCode.CODE_RECORDING_START);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        playButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The remaining-time label is hidden on any play click. updateUiState shows it
                    // again when playback stops.
                    remainText.setVisibility(View.GONE);
                    if (playing == false) {
                        startPlayback();
                    } else {
                        stopPlayback();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        playListButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    openPlayerList();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Seeks only when a touch starts or ends, not on every drag step. Progress is in
        // milliseconds, because startPlayback sets the bar's maximum to the duration.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                seekPlayer(seekBar.getProgress());
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                seekPlayer(seekBar.getProgress());
            }
        });
        // Renames whichever file the service currently holds, which may be one set by
        // fileActionReceiver rather than the latest recording.
        renameButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String filePath = RecorderService.getFilePath();
                showRenameDialog(filePath, true);
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String msgTitle = getResources().getString(R.string.delete_file_title);
                String msgWarning = getResources().getString(R.string.delete_file_message);
                String filePath = RecorderService.getFilePath();
                showDeleteDialog(msgTitle, msgWarning, filePath);
            }
        });
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareRecording();
            }
        });
    }

    /**
     * Does nothing when no player exists. Otherwise it stops the player if needed, switches the UI
     * to the stopped layout and then releases it. The progress loop keeps reposting but does
     * nothing once mediaPlayer is null.
     */
    private void stopPlayback() {
        try {
            if (mediaPlayer == null) {
                return;
            }
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            playing = false;
            updateUiState(ActCode.CODE_MEDIA_STOPED);
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on every timer tick and from onResume while recording. When no time is left it shows
     * 0B, runs the shared stop path, tells the service with ACTION_STORAGE_FULL, and returns true.
     * A missing resource while warning still counts as full.
     */
    private boolean checkStorageFull() {
        boolean isFull = false;
        long remainingSecs = updateRemainingTime();
        // StorageHelper.UNKNOWN is the unknown-space sentinel from updateRemainingTime and never
        // counts as full. Any other value at or below zero stops the recording.
        if (remainingSecs != StorageHelper.UNKNOWN && remainingSecs <= 0) {
            try {
                remainText.setText(remainLabel + " 0B");
                resetRecordingState();
                updateUiState(ActCode.CODE_RECORDING_STOP);
                startRecorderService(RecorderService.ACTION_STORAGE_FULL);
                // appContext is this activity, set in onCreate, so the cast holds. The warning is
                // skipped while the activity is finishing.
                if (!((Activity) appContext).isFinishing()) {
                    String msgTitle = getResources().getString(R.string.title_warning);
                    String msgWarning = getResources().getString(R.string.storage_is_full);
                    showMessageDialog(msgTitle, msgWarning);
                }
                isFull = true;
            } catch (NotFoundException e) {
                e.printStackTrace();
                isFull = true;
            }
        }
        return isFull;
    }

    /**
     * Turns free bytes into recording seconds at the current bit rate and writes the label. For
     * example, 1048576000 bytes is 1024000 KB. At 64 kbit/s (8 KB/s) that is 128000 s, shown as
     * "35:33:20". Returns the seconds, or UNKNOWN when the space is unknown.
     */
    private long updateRemainingTime() {

        long remainingSecs;

        long remainCapacity = storageHelper.getRemainingBytes();
        // StorageHelper.UNKNOWN means the free space could not be determined
        if (remainCapacity == StorageHelper.UNKNOWN) {
            remainText.setText(remainLabel + " Unknown");
            remainingSecs = StorageHelper.UNKNOWN;
        } else {
            long remainingKB = remainCapacity / 1024;
            // Bytes per second is bitRate / 8 for the listed rates. Any other value, including 0
            // before onResume has read the setting, falls back to 16 KB/s, which matches 128
            // kbit/s.
            long kbPerSecond = 16;
            switch (bitRate) {
                case 16:
                    kbPerSecond = 2;
                    break;
                case 32:
                    kbPerSecond = 4;
                    break;
                case 64:
                    kbPerSecond = 8;
                    break;
                case 160:
                    kbPerSecond = 20;
                    break;
            }
            remainingSecs = (remainingKB / kbPerSecond);

            int minutes = (int) (remainingSecs / 60);
            int hours = minutes / 60;
            // minutes holds the total minutes until here. Only above an hour is it cut to the part
            // after the hours, e.g. 2133 becomes 33 with hours 35.
            if (minutes >= 60) {
                minutes %= 60;
            }
            int seconds = (int) (remainingSecs % 60);
            String timeString = "";
            if (hours > 0) {
                timeString = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
            } else {
                timeString = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
            }
            remainText.setText(remainLabel + " " + timeString);
        }
        return remainingSecs;
    }

    /**
     * Shares the service's current file through the system chooser as an ACTION_SEND stream. A
     * null path gives a warning instead. An exception raised while building or starting the intent
     * is only logged by the inner catch.
     */
    private void shareRecording() {
        try {
            String filePath = RecorderService.getFilePath();
            if (filePath == null) {
                String msgWarning = "No file was selected!";
                showMessageDialog(getResources().getString(R.string.title_warning), msgWarning);
                return;
            }
            if (new File(filePath) == null) {
                String msgWarning = "No file was selected!";
                showMessageDialog(getResources().getString(R.string.title_warning), msgWarning);
                return;
            }
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                String[] recipients = new String[]{""};
                shareIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
                shareIntent.setType("audio/mpeg");
                startActivity(Intent.createChooser(shareIntent, "Share file "));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            // Reached only for failures outside the intent block, such as resource lookups for the
            // warning dialog.
            String msg = appContext.getResources().getString(R.string.error_to_send_file);
            showMessageDialog(getResources().getString(R.string.title_warning), msg);
            ex.printStackTrace();
        }
    }

    /**
     * Releases the player and resets the playback UI before the list screen opens, so no sound
     * keeps going behind it.
     */
    private void openPlayerList() {
        stopPlayback();
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, PlayerActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the paused title and makes the pause button blink: a 500 ms fade-in after a 500 ms
     * delay, reversed and repeated forever. Cancelling the timer freezes the elapsed seconds, and
     * recordSeconds keeps its value so a resume continues from it.
     */
    private void showPausedState() {
        titleText.setText(getString(R.string.btn_stop));
        // Posted to the button's queue so the animation starts with the view ready. The caller
        // clears it with clearAnimation on resume or stop.
        pauseButton.post(new Runnable() {
            public void run() {
                AlphaAnimation blinkStart = new AlphaAnimation(0, 1);
                blinkStart.setDuration(500);
                blinkStart.setStartOffset(500);
                blinkStart.setRepeatMode(Animation.REVERSE);
                blinkStart.setRepeatCount(Animation.INFINITE);
                pauseButton.startAnimation(blinkStart);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });
        try {
            recordTimer.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A new timer picks up counting from the unchanged RecorderService.recordSeconds.
     */
    private void showResumedState() {
        titleText.setText(R.string.notification_recording);
        startRecordTimer();
    }

    /**
     * Replaces any earlier timer and task, then ticks every second from now on at a fixed rate.
     * Each tick moves to the UI thread and shows the count before adding one, so the first tick
     * shows the current value, e.g. 00:00 for a new recording.
     */
    private void startRecordTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        recordTimer = null;

        if (recordTimerTask != null) {
            recordTimerTask.cancel();
            recordTimerTask = null;
        }
        recordTimer = new Timer();
        recordTimerTask = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        recordTimerText.setText(FileRenamer.formatTime(RecorderService.recordSeconds));
                        RecorderService.recordSeconds++;

                        // Resync the counter with the real file duration once a minute
                        if ((RecorderService.recordSeconds % 60) == 0) {
                            try {
                                // MediaPlayer.create returns null when the file cannot be opened.
                                // getDuration then throws, the exception is only logged, and the
                                // counter keeps its value. A file reporting 119500 ms sets the
                                // counter to 119.
                                MediaPlayer mp = MediaPlayer.create(appContext, Uri.parse(currentFilePath));
                                RecorderService.recordSeconds = mp.getDuration() / 1000;
                                mp.release();
                            } catch (Exception e) {
                                try {
                                    e.printStackTrace();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        // Checked once per second, so a full disk stops the recording within about
                        // a second.
                        checkStorageFull();
                    }
                });
            }
        };
        recordTimer.scheduleAtFixedRate(recordTimerTask, 0, 1000);
    }

    /**
     * Offers a path to the app's system settings page, where the permissions can be granted by
     * hand. Cancel just closes the dialog.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(MainActivity.this).setMessage(getString(R.string.open_app_grant_permission)).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openAppSettings();
            }
        }).setNegativeButton(getString(android.R.string.cancel), null).create().show();
    }

    /**
     * Request code 1990 ties this launch to onActivityResult, which rechecks permissions when the
     * user returns. The flags keep the settings page out of history and recents.
     */
    private void openAppSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(i, 1990);
    }

    /**
     * Turns one buffer into a meter level. A new buffer is dropped while the last posted update is
     * still pending (levelBusy), so the UI queue never holds more than one meter update.
     */
    @Override
    public void onAudioBuffer(short[] data) {
        if (levelBusy) {
            return;
        }
        levelBusy = true;
        double power = 0;
        for (int i = 0; i < data.length; i++) {
            // Each product fits an int (at most 32768 squared, about 1.07 billion) before it is
            // added to the double total.
            power += data[i] * data[i];
        }
        final double current = Math.sqrt(power / data.length);
        // For example, a steady RMS of 1000 from a start of 0 gives 100 after one buffer, and the
        // average reaches 1000 only over many buffers.
        smoothedPower = smoothing * smoothedPower + (1 - smoothing) * current;

        // With a smoothed RMS of 1000: 0.0791 x 1000 = 79.1, and 20 x log10(79.1) is about 37.96
        // dB. The level is then (10 + 37.96) / 60, about 0.80.
        final double db = 20 * Math.log10(levelScale * smoothedPower);

        levelDrawable.post(new Runnable() {
            public void run() {
                // stopHandled is true once a stop has been handled, and the meter then reads zero.
                // levelBusy is cleared on every branch so the next buffer is accepted.
                if (stopHandled == true) {
                    levelDrawable.setLevel(0);
                    levelBusy = false;
                    return;
                }
                if (RecorderService.paused == false) {
                    levelDrawable.setLevel((levelOffset + db) / 60);
                    levelBusy = false;
                } else {
                    levelDrawable.setLevel(0);
                    levelBusy = false;
                }
            }
        });
    }

    /**
     * Releases any player, then checks that external storage is mounted and has free space,
     * showing a warning and returning false if not. It then names the file by timestamp and makes
     * sure the folder exists. On a successful start it begins the timer, notifies the service and
     * stores the file path. Any exception shows the storage warning and returns false.
     */
    public boolean startRecording() {

        try {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            String msg = getResources().getString(R.string.insert_sd_card);
            showMessageDialog(appContext.getString(R.string.title_warning), msg);
            return false;
        }
        if (storageHelper.hasFreeSpace() == false) {
            String msg = getResources().getString(R.string.storage_is_full);
            showMessageDialog(appContext.getString(R.string.title_warning), msg);
            return false;
        }

        try {
            // The timestamp is used as the file name prefix, so names sort in time order. Two
            // starts within the same second get the same prefix.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
            Date date = new Date();
            fileName = dateFormat.format(date);
            boolean noError = true;

            File folder = new File(storagePath);
            if (!folder.exists()) {
                // mkdir creates only the last folder level. If it fails a warning is shown, but
                // recording is still attempted.
                noError = folder.mkdir();
            }
            if (!noError) {
                String msg = appContext.getResources().getString(R.string.check_your_ad_card);
                showMessageDialog(appContext.getString(R.string.title_warning), msg);
            }
            boolean isStarted = startRecordingFile(storagePath, fileName);
            if (isStarted) {
                startRecordTimer();
                // Sent after the timer starts, and only if the service already reports recording,
                // as startRecorderService requires.
                startRecorderService(RecorderService.ACTION_RECORDING);
                titleText.setText(getString(R.string.Recording));
                mediaPlayer = null;
                recordButton.setImageResource(R.drawable.player_stop_002);
                RecorderService.recordState = RecorderService.STATE_RECORDING;
                // Stored for the once-a-minute duration resync in the timer task.
                currentFilePath = recorder.getRecordFile().getAbsolutePath();
            }
            return isStarted;
        } catch (Exception ex) {
            ex.printStackTrace();
            String msg = appContext.getResources().getString(R.string.check_your_ad_card);
            showMessageDialog(appContext.getString(R.string.title_warning), msg);
            return false;
        }
    }

    /**
     * The shared stop path used by the record button, recordStateReceiver and checkStorageFull. It
     * marks the service stopped and unpaused, stops the timer, resets the seconds and stops the
     * recorder. It then warns if the service's file does not exist and, in every case, offers the
     * rename dialog for it.
     */
    public void resetRecordingState() {
        RecorderService.recordState = RecorderService.STATE_STOPPED;
        RecorderService.paused = false;
        pauseButton.clearAnimation();
        // Called without a null check, outside the try. It assumes startRecordTimer has run at
        // least once in this process.
        recordTimer.cancel();
        RecorderService.recordSeconds = 0;
        try {
            if (recorder != null) {
                recorder.stopRecording();
            }
            // Every caller follows this with updateUiState(CODE_RECORDING_STOP), which replaces
            // this icon with the record icon.
            recordButton.setImageResource(R.drawable.player_stop_002);
            String filePath = RecorderService.getFilePath();
            // A null service path makes the File constructor throw. The catch below then skips
            // both the warning and the rename dialog.
            File file = new File(filePath);
            if (!file.exists()) {
                recordTimerText.setText("00:00");
                statusText.setText(appContext.getResources().getString(R.string.error_to_check_sd_card));
                try {
                    file.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String msg = appContext.getResources().getString(R.string.error_cant_save_file_sd_card);
                showMessageDialog(getResources().getString(R.string.title_warning), msg);
            }
            // Shown even after the missing-file warning, because showRenameDialog returns early
            // only for a null path.
            showRenameDialog(file.getAbsolutePath(), true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases any old player, then opens the service's current file in a new one, prepares it and
     * starts it. It sizes the seek bar in milliseconds, shows the end time and starts the progress
     * loop. Any failure shows an open-file warning and returns before playing is set.
     */
    public void startPlayback() {
        try {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
            } catch (Exception e) {
                String msg = appContext.getResources().getString(R.string.error_to_open_file);
                showMessageDialog(getResources().getString(R.string.title_warning), msg);
                e.printStackTrace();
                return;
            }
        }
        try {
            mediaPlayer = new MediaPlayer();
            String filePath = RecorderService.getFilePath();
            playStartTime.setText("00:00");
            File file = new File(filePath);
            if (file == null) {
                String msg = appContext.getResources().getString(R.string.error_to_open_file);
                showMessageDialog(getResources().getString(R.string.title_warning), msg);
                return;
            }
            mediaPlayer.setDataSource(filePath);
            // prepare() blocks until the file is ready, so getDuration below is valid.
            mediaPlayer.prepare();
            progressBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.start();
            playDuration = mediaPlayer.getDuration();
            showPlayTime(playDuration);
            try {
                // Starts the once-per-second repost loop that moves the seek bar and start-time
                // label.
                updatePlaybackProgress();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Set after start, so a file that ends before this line is finished through the
            // position check in updatePlaybackProgress instead.
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // The check guards the bar reset and the release. The player reference is
                    // dropped and the screen reset in every case.
                    if (mediaPlayer != null) {
                        progressBar.setProgress(0);
                        handler.removeCallbacks(progressUpdater);
                        mediaPlayer.release();
                    }
                    mediaPlayer = null;
                    playing = false;
                    updateUiState(ActCode.CODE_MEDIA_STOPED);
                }
            });
            playing = true;
            updateUiState(ActCode.CODE_MEDIA_PLAYING);
        } catch (Exception e) {
            String msg = appContext.getResources().getString(R.string.error_to_open_file);
            showMessageDialog(getResources().getString(R.string.title_warning), msg);
            e.printStackTrace();
            return;
        }
    }

    /**
     * Copies the player position to the bar and the start-time label. For example, 65400 ms gives
     * 65 s and "01:05". When the position reaches the duration it releases the player itself, so
     * playback ends even if the completion listener has not run.
     */
    public void updatePlaybackProgress() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                progressBar.setProgress(mediaPlayer.getCurrentPosition());
                playPosition = mediaPlayer.getCurrentPosition();
                final long totalSecs = playPosition / 1000;
                Log.d("currentPosition: " + playPosition, mediaPlayer.getDuration() + "");
                if (playPosition >= mediaPlayer.getDuration()) {
                    progressBar.setProgress(0);
                    handler.removeCallbacks(progressUpdater);
                    mediaPlayer.release();
                    mediaPlayer = null;
                    playing = false;
                    updateUiState(ActCode.CODE_MEDIA_STOPED);
                    return;
                } else {
                    String result;
                    if (totalSecs >= 3600) {
                        result = String.format(Locale.US, timerFormat, totalSecs / 3600, totalSecs / 60 % 60, totalSecs % 60);
                    } else {
                        result = String.format(Locale.US, "%02d:%02d", totalSecs / 60 % 60, totalSecs % 60);
                    }
                    playStartTime.setText(result);
                }
            }
            // Reposts itself every second on every call, including when no player is playing,
            // replacing any pending post so only one loop runs. removeCallbacks is what ends it.
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Only the settings launch from openAppSettings (code 1990) is handled here. The permission
     * overlay is shown or hidden by a fresh permission check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1990) {
            if (PermissionUtil.hasPermissions(MainActivity.this)) {
                permissionLayout.setVisibility(View.GONE);
            } else {
                permissionLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Always releases the player. When not recording, it cancels the service notification and
     * closes normally. While recording it opens the home screen instead, so this activity is not
     * finished and the service keeps recording.
     */
    @Override
    public void onBackPressed() {
        try {
            //Stop playback
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!RecorderService.isRecording()) {
            NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationMgr.cancel(RecorderService.NOTIFICATION_ID);
            super.onBackPressed();
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Order matters: views are found first, then the helpers, then setupListeners and the
     * receivers, which use those fields. Only then is the initial UI set. If the service is
     * already recording, the recording UI and timer are restored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_main_layout);
        activityCreated = true;
        settingsButton = (ImageButton) findViewById(R.id.img_bar_settings);
        renameButton = (ImageView) findViewById(R.id.img_bar_rename);
        deleteButton = (ImageView) findViewById(R.id.img_bar_del);
        shareButton = (ImageView) findViewById(R.id.img_bar_share);
        moreAppsButton = (ImageView) findViewById(R.id.img_bar_xface);
        recordStateImage = (ImageView) findViewById(R.id.img_record_state);
        statusLayout = (LinearLayout) findViewById(R.id.rl_recoder_status);
        titleText = (TextView) findViewById(R.id.tv_player_title);
        permissionLayout = (LinearLayout) findViewById(R.id.lock_permiss_layout);
        permissionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("mLayoutLockPermisson", "onClick: " + PermissionUtil.hasPermissions(MainActivity.this));
                if (!PermissionUtil.hasPermissions(MainActivity.this)) {
                    PermissionUtil.requestPermissions(MainActivity.this);
                }
            }
        });
        pauseButton = (ImageButton) findViewById(R.id.btn_pause_record);
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecorderService.paused) {
                    RecorderService.paused = false;
                    RecorderService.recordState = RecorderService.STATE_RECORDING;
                    showResumedState();
                    pauseButton.clearAnimation();
                } else {
                    RecorderService.paused = true;
                    RecorderService.recordState = RecorderService.STATE_PAUSED;
                    showPausedState();
                }

            }
        });
        appContext = this;
        recordButton = (ImageButton) findViewById(R.id.btn_record);
        playListButton = (ImageButton) findViewById(R.id.btn_play_list);
        playButton = (ImageButton) findViewById(R.id.btn_play);
        recordTimerText = (TextView) findViewById(R.id.recoder_timer);
        statusText = (TextView) findViewById(R.id.recoder_status);
        saveStatusImage = (ImageView) findViewById(R.id.img_save_status);
        remainText = (TextView) findViewById(R.id.recoder_remain);
        recordTabText = (TextView) findViewById(R.id.tv_record_tab);
        recordTabButton = (ImageButton) findViewById(R.id.tab_record);
        levelDrawable = (BarLevelDrawable) findViewById(R.id.bar_level_drawable_view);
        if (activityCreated) {
            recordTabButton.setImageResource(R.drawable.recorder_blue_48);
            recordTabText.setTextColor(Color.BLUE);
        }
        playStartTime = (TextView) findViewById(R.id.tv_recorder_start_time_play);
        playEndTime = (TextView) findViewById(R.id.tv_recorder_end_time_play);
        progressBar = (SeekBar) findViewById(R.id.progressBar_recorder_player);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Starts the seek bar at the music stream's volume index. startPlayback later sets the
        // bar's maximum and progress in milliseconds.
        progressBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        storagePath = SoundRecorderPreferenceActivity.getStoragePath(appContext);
        remainLabel = getString(R.string.Recording_remain);
        timerFormat = getString(R.string.timer_format_remain);
        storageHelper = new StorageHelper();
        // Created here so recordStateReceiver can call setState on it before any recording has
        // started.
        recorder = new Recorder(this);
        setupListeners();
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(recordStateReceiver, new IntentFilter("com.android.misoundrecorder.broadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(callStateReceiver, new IntentFilter("com.android.misoundrecorder.broadcast.call.listener"));
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(fileActionReceiver, new IntentFilter(ActCode.ACTION_FILE_CHANGED));
        // bitRate is still 0 here, so this first estimate uses the default 16 KB/s until onResume
        // reads the real setting.
        updateRemainingTime();
        updateUiState(ActCode.CODE_RECORD_INIT);


        try {
            CoreService.initPackageName(appContext);
            CoreService.initCallRecorderPackageName(appContext);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            String supportMail = "support@mail.example";
            String mailBody = getString(R.string.app_name);
            AppSelfLib.showRateActivityNewStyleHighScore(appContext, 1, supportMail, mailBody);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Restores the recording screen when the service is already recording as the activity is
        // created, and restarts the elapsed-time timer from the shared count.
        if (RecorderService.isRecording()) {
            recordStateImage.setImageResource(R.drawable.mic_recording);
            updateUiState(ActCode.CODE_RECORDING_START);
            String fileFullPath = recorder.getRecordFile().getAbsolutePath();
            statusText.setText(fileFullPath);
            startRecordTimer();
        }
        try {
            // A failure while setting up ads is caught and not logged, so the screen still opens.
            initAds();
        } catch (Exception ex) {
        }
        try {
            checkProPrompt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Shows the permission overlay and asks for permissions when they are missing. Tapping the
        // overlay asks again.
        if (PermissionUtil.hasPermissions(MainActivity.this)) {
            permissionLayout.setVisibility(View.GONE);
        } else {
            permissionLayout.setVisibility(View.VISIBLE);
            PermissionUtil.requestPermissions(MainActivity.this);
        }
    }

    /**
     * Releases the player, stops the progress loop and unregisters all three receivers that
     * onCreate registered.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        stopPlayback();
        handler.removeCallbacks(progressUpdater);
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(recordStateReceiver);
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(fileActionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callStateReceiver);

        super.onDestroy();
    }

    @Override
    public void onPause() {

        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Hides the overlay once permissions are granted. Otherwise the overlay stays, and if the
     * system would not show a rationale for either permission, as after a permanent denial, the
     * dialog leading to app settings is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionUtil.REQUEST_CODE) {
            Log.d("onRequestPermissionsResult", "" + PermissionUtil.hasPermissions(MainActivity.this));
            if (PermissionUtil.hasPermissions(MainActivity.this)) {
                permissionLayout.setVisibility(View.GONE);
            } else {
                permissionLayout.setVisibility(View.VISIBLE);
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    showPermissionDialog();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reloads bit rate and storage path, since the settings screen can change them. While
     * recording, it rechecks free space right away and reapplies the recording layout.
     */
    @Override
    protected void onResume() {

        if (adView != null) {
            adView.resume();
        }

        bitRate = SoundRecorderPreferenceActivity.getBitRate(MainActivity.this);
        storagePath = SoundRecorderPreferenceActivity.getStoragePath(appContext);
        super.onResume();
        if (RecorderService.isRecording()) {
            checkStorageFull();
            updateUiState(ActCode.CODE_RECORDING_START);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
