/*
 * Renames a recording inside its folder without overwriting another file, and formats elapsed
 * seconds for the timers.
 */
package com.elvevik.arduin.voicerecord.util;

import java.io.File;
import java.util.Locale;

public class FileRenamer {

    /**
     * Renames folder + oldName to folder + newName; both names start with the separator, as
     * "/memo.mp3". Returns false when the file is missing or the target exists.
     */
    public static boolean renameFile(String folder, String oldName, String newName) {
        File from = new File(folder + oldName);
        File to = new File(folder + newName);
        // The checks stop at the first false, so renameTo is never tried over an existing target;
        // renameTo itself can still return false.
        return from.exists() && !to.exists() && from.renameTo(to);
    }

    /** Elapsed seconds as mm:ss, or h:mm:ss from one hour on. */
    public static String formatTime(long seconds) {
        if (seconds >= 3600) {
            // Example: 3725 seconds gives 1:02:05; Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Example: 75 seconds gives 01:15.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
