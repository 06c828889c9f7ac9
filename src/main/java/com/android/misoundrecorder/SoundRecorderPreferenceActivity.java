/*
 * Shows the preference screen from R.xml.preferences and reads its stored values back for the
 * recorder. Every getter goes through get, which returns the trimmed stored string, or the default
 * when the value is absent, null or blank, and then parses it. A stored value that is not a number
 * makes the parse throw NumberFormatException.
 */
package com.android.misoundrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.elvevik.arduin.voicerecord.R;

import java.io.File;

/**
 * The settings screen. The static getters return what is stored there, or the default the
 * preference screen shows.
 */
public class SoundRecorderPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    private static String get(Context context, String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString(key, defaultValue);
        // Example: " 64 " becomes "64", and "   " falls back to the default.
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public static boolean isOggFormat(Context context) {
        // Any value other than exactly "ogg" means MP3.
        return get(context, "pref_format", "mp3").equals("ogg");
    }

    public static int getSamplingRate(Context context) {
        return Integer.parseInt(get(context, "pref_sampling_rate", "44100"));
    }

    public static int getNumberOfChannels(Context context) {
        // Recorder records mono for anything but 2.
        return Integer.parseInt(get(context, "pref_channels", "1"));
    }

    /** The bit rate in kbit/s. */
    public static int getBitRate(Context context) {
        return Integer.parseInt(get(context, "pref_bit_rate", "128"));
    }

    /** The encoder quality, 0 (best) to 9 (fastest). */
    public static int getQuality(Context context) {
        return Integer.parseInt(get(context, "pref_quality", "5"));
    }

    /**
     * Multiplied into every sample by Recorder; 1.0 leaves the signal unchanged.
     */
    public static float getGain(Context context) {
        return Float.parseFloat(get(context, "pref_gain", "1.0"));
    }

    /** The folder recordings are saved in and listed from. */
    public static String getStoragePath(Context context) {
        // The default is a VoiceRecorder folder on external storage; nothing here checks that it
        // exists.
        String defaultPath = new File(Environment.getExternalStorageDirectory(), "VoiceRecorder").getPath();
        return get(context, "pref_storage_path", defaultPath);
    }
}
