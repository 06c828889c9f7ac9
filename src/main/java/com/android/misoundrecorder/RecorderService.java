/*
 * Keeps the recording state in static fields that Recorder writes and the screens read; these hold
 * whether or not the service runs. As a started service it acts on the action_type extra:
 * ACTION_RECORDING posts an ongoing notification and starts forwarding call states as
 * ACTION_CALL_STATE broadcasts, and ACTION_STORAGE_FULL removes the notification, broadcasts
 * is_recording false and stops the service. The phone listener is registered at most once per
 * service instance and removed in onDestroy.
 */
package com.android.misoundrecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elvevik.arduin.voicerecord.R;

/**
 * Holds the recording state of the process, which MainActivity mirrors, and as a started service
 * shows the recording notification and passes phone call states on to the recording screen.
 */
public class RecorderService extends Service {
    /**
     * Values of recordState; only STATE_STOPPED counts as not recording.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_PAUSED = 2;
    public static final String ACTION_BROADCAST = "com.android.misoundrecorder.broadcast";
    public static final String ACTION_CALL_STATE = "com.android.misoundrecorder.broadcast.call.listener";
    /** The id MainActivity.onBackPressed cancels. */
    public static final int NOTIFICATION_ID = 62343238;
    /**
     * Values of the action_type extra; any other value makes onStartCommand do nothing.
     */
    public static final int ACTION_RECORDING = 3;
    public static final int ACTION_STORAGE_FULL = 5;

    /**
     * Volatile, as paused is, because the capture thread and the UI thread both use these.
     */
    public static volatile int recordState = STATE_STOPPED;
    /** While true the recorder reads the microphone but writes nothing. */
    public static volatile boolean paused = false;
    /**
     * Seconds elapsed in the current recording; Recorder sets it to 0 on every start.
     */
    public static int recordSeconds = 0;
    /**
     * Path of the last started recording; it stays set after stopping, until clearFilePath.
     */
    private static String filePath;

    private PhoneStateListener callListener;

    /** True while a recording runs or is paused. */
    public static boolean isRecording() {
        return recordState != STATE_STOPPED;
    }

    public static void setFilePath(String path) {
        filePath = path;
    }

    public static String getFilePath() {
        return filePath;
    }

    public static void clearFilePath(Context context) {
        filePath = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as action 0 and does nothing.
        int action = intent == null ? 0 : intent.getIntExtra("action_type", 0);
        if (action == ACTION_RECORDING) {
            showNotification();
            // listenToCalls returns early on a repeat, so each ACTION_RECORDING posts the
            // notification again but registers one listener.
            listenToCalls();
        } else if (action == ACTION_STORAGE_FULL) {
            getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
            Intent stopped = new Intent(ACTION_BROADCAST);
            stopped.putExtra("is_recording", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(stopped);
            stopSelf();
        }
        // Not sticky: a killed service is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    private void showNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        String channelId = "recording";
        // The platform accepts creating an existing channel id again, so the channel is made on
        // every call.
        manager.createNotificationChannel(new NotificationChannel(channelId,
                getString(R.string.notification_recording), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, channelId)
                .setSmallIcon(R.drawable.mic_recording)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_recording))
                .setOngoing(true)
                .build();
        // Posting under the fixed NOTIFICATION_ID replaces an earlier recording notification
        // instead of adding another.
        manager.notify(NOTIFICATION_ID, notification);
    }

    private void listenToCalls() {
        if (callListener != null) {
            return;
        }
        callListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                // Only the call state leaves the service, as call_state on ACTION_CALL_STATE; the
                // phone number is dropped.
                Intent intent = new Intent(ACTION_CALL_STATE);
                intent.putExtra("call_state", state);
                LocalBroadcastManager.getInstance(RecorderService.this).sendBroadcast(intent);
            }
        };
        getSystemService(TelephonyManager.class).listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        if (callListener != null) {
            // LISTEN_NONE unregisters the listener, so call states no longer reach the destroyed
            // service.
            getSystemService(TelephonyManager.class).listen(callListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
