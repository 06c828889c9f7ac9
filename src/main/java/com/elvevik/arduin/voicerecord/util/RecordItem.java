/*
 * Wraps the File of one recording; setFile lets a renamed entry keep its place in the list.
 */
package com.elvevik.arduin.voicerecord.util;

import java.io.File;

/** One recording of the list. */
public class RecordItem {
    private File file;

    public RecordItem(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
