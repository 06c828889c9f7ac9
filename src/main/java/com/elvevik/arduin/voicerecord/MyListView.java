/*
 * A ListView that only passes the inflation constructor through, so layouts can name this class.
 */
package com.elvevik.arduin.voicerecord;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list view of child_list_file. */
public class MyListView extends ListView {

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
