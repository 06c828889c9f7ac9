/*
 * Reports the free bytes on external storage, optionally capped by the room left under a size
 * limit for one file, and whether that room covers at least one more second at the current bit
 * rate. The bit rate is 128 kbit/s, 16000 bytes a second, until setBitRate is called.
 */
package com.android.misoundrecorder;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/** Free space where recordings go, and the size limit of the file being recorded. */
public class StorageHelper {
    /** What getRemainingBytes returns when the free space can't be known. */
    public static final long UNKNOWN = -100000;
    private File limitedFile;
    private long sizeLimit;
    private long bytesPerSecond = 128 * 1000 / 8;

    public long getRemainingBytes() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Unmounted storage gives UNKNOWN rather than 0, and hasFreeSpace counts UNKNOWN as
            // room.
            return UNKNOWN;
        }
        long free;
        try {
            free = new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
        if (limitedFile != null) {
            // Example: 5 MB free, a 1 MB limit and a 300 KB file leave 700 KB; once the file
            // passes the limit the result is negative.
            free = Math.min(free, sizeLimit - limitedFile.length());
        }
        return free;
    }

    /** True when there is room for at least one second at the bit rate, or the space is unknown. */
    public boolean hasFreeSpace() {
        long remaining = getRemainingBytes();
        return remaining == UNKNOWN || remaining > bytesPerSecond;
    }

    public void reset() {
        limitedFile = null;
    }

    /** bitRate in kbit/s; an MP3 bit rate already covers all the channels. */
    public void setBitRate(int bitRate, int channels) {
        // Example: 64 kbit/s gives 8000 bytes a second.
        bytesPerSecond = bitRate * 1000L / 8;
    }

    public void setFileSizeLimit(File file, long limit) {
        limitedFile = file;
        sizeLimit = limit;
    }
}
