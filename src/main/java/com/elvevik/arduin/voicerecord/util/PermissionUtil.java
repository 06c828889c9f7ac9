/*
 * Checks and requests the microphone and external storage permissions as one batch. hasPermissions
 * is true only when all three are granted, and requestPermissions asks for all of them under
 * REQUEST_CODE even when some are already granted.
 */
package com.elvevik.arduin.voicerecord.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** The permissions that recording and the recordings list need. */
public class PermissionUtil {
    /** The request code MainActivity.onRequestPermissionsResult checks. */
    public static final int REQUEST_CODE = 9978;
    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static boolean hasPermissions(Context context) {
        for (String permission : PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity) {
        activity.requestPermissions(PERMISSIONS, REQUEST_CODE);
    }
}
