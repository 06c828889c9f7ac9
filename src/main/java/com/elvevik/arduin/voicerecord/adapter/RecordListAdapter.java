/*
 * Lists the .mp3 and .ogg files of one folder, newest first, and plays them through a single
 * MediaPlayer that the adapter owns and releases. selectedIndex and playingIndex are positions in
 * items; reloading releases the player first, so playingIndex never points at a reordered row.
 * Every notifyDataSetChanged also broadcasts ACTION_LIST_UPDATED, and the long-press menu sends
 * the chosen command as ACTION_LIST_COMMAND, so the receiver, not the adapter, deletes, renames or
 * shares.
 */
package com.elvevik.arduin.voicerecord.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvevik.arduin.voicerecord.R;
import com.elvevik.arduin.voicerecord.util.ActCode;
import com.elvevik.arduin.voicerecord.util.RecordItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The recordings of a folder, newest first. A tap selects a row and plays it, a tap on the playing
 * row stops it; a long press selects it and offers delete, rename and share to PlayerActivity.
 */
public class RecordListAdapter extends BaseAdapter {
    private final Activity activity;
    private final Context context;
    private final File folder;
    /**
     * The player passed in is adopted: release stops and frees it, and play replaces it.
     */
    private MediaPlayer mediaPlayer;
    private final List<RecordItem> items = new ArrayList<RecordItem>();
    /**
     * The highlighted row; it starts at 0 even for an empty list.
     */
    private int selectedIndex = 0;
    /**
     * -1 while nothing plays.
     */
    private int playingIndex = -1;

    public RecordListAdapter(Activity activity, Context context, File folder, MediaPlayer mediaPlayer) {
        this.activity = activity;
        this.context = context;
        this.folder = folder;
        this.mediaPlayer = mediaPlayer;
        loadItems();
    }

    private void loadItems() {
        items.clear();
        // Only these suffixes, case-sensitive: a file ending in .MP3 is not listed.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3") || name.endsWith(".ogg"));
        // listFiles returns null for a missing or unreadable folder, which leaves the list empty.
        if (files != null) {
            // Comparing b before a puts the newest modification time first.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                items.add(new RecordItem(file));
            }
        }
    }

    public List<RecordItem> getItems() {
        // The live list, not a copy; changes to it show at the next notifyDataSetChanged.
        return items;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /** Reads the folder again; the selection stays inside the list. */
    public void refresh() {
        release();
        loadItems();
        // Keeps the selection in range. Example: selection 4 with 3 items becomes 2; with no items
        // the -1 is raised to 0.
        selectedIndex = Math.max(0, Math.min(selectedIndex, items.size() - 1));
        notifyDataSetChanged();
    }

    /** Redraws the rows and tells PlayerActivity that the list changed. */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Every redraw request, including those from play and from the completion listener, sends
        // this broadcast.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActCode.ACTION_LIST_UPDATED));
    }

    /** Stops and frees the player. */
    public void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Nulled so a second release does nothing and play always builds a new player.
            mediaPlayer = null;
        }
        // Cleared even without a player, so no row keeps the stop icon.
        playingIndex = -1;
    }

    private void play(int position) {
        // Read before release clears playingIndex: a tap on the playing row only stops it, and any
        // other tap stops the old track and starts this one.
        boolean wasPlaying = position == playingIndex;
        release();
        if (!wasPlaying) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(items.get(position).getFile().getPath());
                // At the end of playback the player is freed and the stop icon removed.
                mediaPlayer.setOnCompletionListener(mp -> {
                    release();
                    notifyDataSetChanged();
                });
                // prepare is synchronous, so an unreadable file throws here and the catch frees
                // the player.
                mediaPlayer.prepare();
                mediaPlayer.start();
                // Set only after start succeeded.
                playingIndex = position;
            } catch (Exception e) {
                e.printStackTrace();
                release();
            }
        }
        // Runs in every case, so the icon follows the new playingIndex.
        notifyDataSetChanged();
    }

    private void showCommands() {
        new AlertDialog.Builder(activity)
                .setItems(R.array.list_commands, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The items stand in the order of ACT_DELETE, ACT_RENAME, ACT_SHARE.
                        Intent intent = new Intent(ActCode.ACTION_LIST_COMMAND);
                        // Example: the second menu item, which 1, sends ACT_DELETE + 1, which is
                        // ACT_RENAME.
                        intent.putExtra(ActCode.EXTRA_ACT_CODE, ActCode.ACT_DELETE + which);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                })
                .show();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change whenever the list is reloaded.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Rows are recycled, so the text, icon and background below are set on every call,
            // including clearing them.
            row = activity.getLayoutInflater().inflate(R.layout.child_record_item, parent, false);
        }
        TextView name = (TextView) row.findViewById(R.id.tv_record_name);
        name.setText(items.get(position).getFile().getName());
        name.setCompoundDrawablesWithIntrinsicBounds(position == playingIndex ? R.drawable.player_stop_002 : 0, 0, 0, 0);
        row.setBackgroundResource(position == selectedIndex ? R.color.selected_row : android.R.color.transparent);
        // Listeners are replaced on every bind so a recycled row acts on its current position.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = position;
                play(position);
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The row is selected and redrawn before the menu opens, so the command applies to
                // the highlighted item.
                selectedIndex = position;
                notifyDataSetChanged();
                showCommands();
                return true;
            }
        });
        return row;
    }
}
