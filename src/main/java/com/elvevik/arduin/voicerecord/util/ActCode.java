/*
 * Shared constants: CODE_ values name UI states of the main screen, ACT_ values the list commands,
 * and the ACTION_ strings the local broadcasts that carry changes between the list, the screens
 * and the recorder.
 */
package com.elvevik.arduin.voicerecord.util;

/**
 * Action codes for the main screen's UI states, the list commands and the local broadcasts
 * shared by both screens.
 */
public class ActCode {
    public static final int CODE_RECORD_INIT = 1;
    public static final int CODE_RECORDING_START = 2;
    public static final int CODE_RECORDING_STOP = 3;
    public static final int CODE_MEDIA_PLAYING = 4;
    public static final int CODE_MEDIA_STOPED = 5;
    public static final int CODE_MENU_DELETE_FILE = 6;
    public static final int CODE_UPDATE_FILE_NAME = 7;

    /**
     * ACT_DELETE, ACT_RENAME and ACT_SHARE must stay consecutive, since RecordListAdapter sends
     * ACT_DELETE plus the menu index.
     */
    public static final int ACT_DELETE = 1;
    public static final int ACT_RENAME = 2;
    public static final int ACT_SHARE = 3;

    public static final String EXTRA_FILE_PATH = "file_path";
    public static final String EXTRA_ACT_CODE = "act_code";

    /** A recording was renamed (new path) or deleted (empty path) from the list. */
    public static final String ACTION_FILE_CHANGED = "com.elvevik.arduin.voicerecord.FILE_CHANGED";
    /** The list's items changed. */
    public static final String ACTION_LIST_UPDATED = "com.elvevik.arduin.voicerecord.LIST_UPDATED";
    /** A delete, rename or share command for the selected item, in EXTRA_ACT_CODE. */
    public static final String ACTION_LIST_COMMAND = "com.elvevik.arduin.voicerecord.LIST_COMMAND";
    /** The storage folder changed: the list reads it again. */
    public static final String ACTION_REFRESH_LIST = "com.elvevik.arduin.voicerecord.REFRESH_LIST";
}
