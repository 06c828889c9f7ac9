/*
 * Robolectric tests for the recording list screen, which is reached the way a user reaches it: the
 * main screen's play-list button starts an intent, and that intent builds the PlayerActivity.
 * openList and showList keep the fields main, listController, list and adapter pointing at the
 * newest list screen. The other helpers read rows through the adapter and act on the screen. Each
 * test first writes files into the recordings folder with chosen modification times. It then opens
 * or reopens the list, because a list opened earlier keeps its rows. The base class resets the
 * static recorder state after every test.
 */
package com.elvevik.arduin.voicerecord;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.elvevik.arduin.voicerecord.adapter.RecordListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerActivityTest extends RecorderTestBase {
    /**
     * Built once per test and reused, so every list opening comes from the same main screen, whose
     * recording and status line the tests check.
     */
    private MainActivity main;
    /**
     * Kept so that a test can recreate the list screen as a rotation would.
     */
    private ActivityController<PlayerActivity> listController;
    private PlayerActivity list;
    /**
     * Replaced on every showList, so a test that needs an earlier list's adapter must keep its own
     * reference, as openBefore does.
     */
    private RecordListAdapter adapter;

    /** Opens the list from the main screen's play-list button. */
    private void openList() {
        // The rating test builds main itself before its first call, and reuse here keeps that one
        // screen.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        main.findViewById(R.id.btn_play_list).performClick();
        // Robolectric hands out each started intent once, so this reads the intent that the click
        // just made.
        Intent intent = shadowOf(main).getNextStartedActivity();
        listController = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        showList();
    }

    private void showList() {
        list = listController.get();
        // The adapter is read from the list view, not from the activity, so rows are taken from
        // what the screen actually shows.
        adapter = (RecordListAdapter) ((MyListView) list.findViewById(R.id.list_file)).getAdapter();
        // Runs whatever the new screen posted to the main looper while starting, before any count
        // or row is read.
        idle();
    }

    private File[] threeRecordings() throws Exception {
        // The modification times put b newest, c next and a oldest, so the list reads "b.mp3 c.ogg
        // a.mp3", while the array keeps a, b, c: files[0] is the last row and files[2] is row 1.
        return new File[]{recording("a.mp3", 1000000), recording("b.mp3", 3000000), recording("c.ogg", 2000000)};
    }

    private TextView row(int position) {
        // A null convertView makes the adapter inflate a fresh row each call, so a row shows the
        // adapter's current state, such as the play icon.
        return (TextView) adapter.getView(position, null, (MyListView) list.findViewById(R.id.list_file));
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(row(i).getText()).append(' ');
        }
        // trim drops the trailing space, and an empty list gives an empty string.
        return names.toString().trim();
    }

    private boolean buttonsEnabled() {
        boolean delete = list.findViewById(R.id.btn_player_delete).isEnabled();
        // Delete, edit and send must always agree, so one flag stands for all three and a mismatch
        // fails the test here.
        assertEquals(delete, list.findViewById(R.id.btn_player_edit).isEnabled());
        assertEquals(delete, list.findViewById(R.id.btn_player_send).isEnabled());
        return delete;
    }

    private void click(int id) {
        list.findViewById(id).performClick();
        idle();
    }

    /** Selects a row by a long press and closes the command menu it opens. */
    private void select(int position) {
        row(position).performLongClick();
        idle();
        // Closing the menu leaves the next command's dialog as the latest one that alert() finds.
        alert().dismiss();
    }

    @Test
    public void listShowsTheFolderRecordingsNewestFirstAndEnablesItsButtonsOnlyWithItems() throws Exception {
        openList();
        assertEquals(0, adapter.getCount());
        assertFalse(buttonsEnabled());
        // The list opened above does not see these files; only the second openList reads the
        // folder again.
        threeRecordings();
        new File(folder(), "notes.txt").createNewFile();
        openList();
        // notes.txt is absent, so only the audio files are listed, ordered newest first.
        assertEquals("b.mp3 c.ogg a.mp3", names());
        assertTrue(buttonsEnabled());
    }

    @Test
    public void aTapPlaysARowAndASecondTapStopsIt() throws Exception {
        threeRecordings();
        openList();
        // Row 1 is c.ogg. It can play because recording() registered it with the shadow media
        // player.
        row(1).performClick();
        assertEquals(1, adapter.getSelectedIndex());
        // Index 0 of the compound drawables is the left one, the play mark, which only the playing
        // row shows.
        assertNotNull(row(1).getCompoundDrawables()[0]);
        assertNull(row(0).getCompoundDrawables()[0]);
        row(1).performClick();
        assertNull(row(1).getCompoundDrawables()[0]);
    }

    @Test
    public void renamesTheSelectedRowIgnoringAnEmptyNameAndWarningOfATakenOne() throws Exception {
        threeRecordings();
        // Modified at 0, taken.ogg sorts last and supplies the name that is already taken.
        recording("taken.ogg", 0);
        openList();
        select(1);
        click(R.id.btn_player_edit);
        Dialog dialog = renameDialog();
        // An empty name is ignored: the dialog stays open and nothing is renamed.
        rename(dialog, "");
        assertTrue(dialog.isShowing());
        rename(dialog, "taken");
        assertEquals(app.getString(R.string.title_warning_file_exist), alertMessage());
        assertTrue(dialog.isShowing());
        rename(dialog, "memo");
        assertFalse(dialog.isShowing());
        // The new name keeps the extension of c.ogg, and the row keeps its place between b and a.
        assertTrue(new File(folder(), "memo.ogg").exists());
        assertEquals("b.mp3 memo.ogg a.mp3 taken.ogg", names());
    }

    @Test
    public void theFileBeingRecordedIsGuardedASavedOneAppearsAndItsRenameAndDeleteReachTheMainScreen() throws Exception {
        threeRecordings();
        openList();
        // This list was opened before recording began, and it checks that a stop reaches lists
        // already open.
        RecordListAdapter openBefore = adapter;
        main.findViewById(R.id.btn_record).performClick();
        // Lets the tone source feed about 0.6 s of audio in real time and then runs what the
        // recording posted.
        waitMs(600);
        openList();
        File recorded = new File(RecorderService.getFilePath());
        // The file being recorded is the newest, so it heads the list.
        assertEquals(recorded, adapter.getItems().get(0).getFile());
        click(R.id.btn_player_edit);
        // While recording runs, edit and delete show warnings and change nothing.
        assertEquals(app.getString(R.string.rename_warning_recording), alertMessage());
        click(R.id.btn_player_delete);
        assertEquals(app.getString(R.string.delete_warning_recording), alertMessage());

        // The earlier list still has the three old rows while recording runs.
        assertEquals(3, openBefore.getCount());
        // A second press on the record button ends the recording, and the saved file then heads
        // the earlier list as well.
        main.findViewById(R.id.btn_record).performClick();
        idle();
        assertEquals(recorded, openBefore.getItems().get(0).getFile());
        renameDialog().dismiss();
        click(R.id.btn_player_edit);
        rename(renameDialog(), "memo");
        String renamed = new File(folder(), "memo.mp3").getPath();
        // Renaming the saved recording updates the main screen's status line to the new path.
        assertEquals(renamed, ((TextView) main.findViewById(R.id.recoder_status)).getText().toString());
        click(R.id.btn_player_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(renamed).exists());
        // Deleting it empties the status line and clears RecorderService's path.
        assertEquals("", ((TextView) main.findViewById(R.id.recoder_status)).getText().toString());
        assertNull(RecorderService.getFilePath());
    }

    @Test
    public void deletesTheSelectedRowAfterConfirmationAndKeepsTheSelectionInTheList() throws Exception {
        File[] files = threeRecordings();
        openList();
        // Row 2 is a.mp3, which is files[0].
        select(2);
        click(R.id.btn_player_delete);
        // Cancelling keeps the file.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(files[0].exists());
        click(R.id.btn_player_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(files[0].exists());
        assertEquals("b.mp3 c.ogg", names());
        // The deleted row was the last one, so the selection moves to the new last row, index 1,
        // and stays in range.
        assertEquals(1, adapter.getSelectedIndex());
        click(R.id.btn_player_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        click(R.id.btn_player_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        // Each later delete acts on the adjusted selection, so two more deletes empty the list.
        assertEquals(0, adapter.getCount());
        assertFalse(buttonsEnabled());
    }

    @Test
    public void sharesTheSelectedRowThroughTheChooser() throws Exception {
        File[] files = threeRecordings();
        openList();
        select(1);
        click(R.id.btn_player_send);
        // The chooser's started intent wraps the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Row 1 is c.ogg, that is files[2], shared as a file URI.
        assertEquals(Uri.parse("file://" + files[2].getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theLongPressCommandsReachTheListThroughItsBroadcast() throws Exception {
        threeRecordings();
        openList();
        // A rotation destroys the screen without finishing it; only the new one answers.
        listController.recreate();
        // Points list and adapter at the recreated screen.
        showList();
        row(2).performLongClick();
        idle();
        // A long press also selects the pressed row.
        assertEquals(2, adapter.getSelectedIndex());
        // Menu item 2 sends, item 1 renames and item 0 deletes, each acting on the long-pressed
        // row.
        shadowOf(alert()).clickOnItem(2);
        idle();
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("a.mp3"));
        row(2).performLongClick();
        idle();
        shadowOf(alert()).clickOnItem(1);
        idle();
        // The rename dialog is filled with the name without its extension.
        assertEquals("a", ((TextView) renameDialog().findViewById(R.id.edt_file_name)).getText().toString());
        row(2).performLongClick();
        idle();
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(alert()).clickOnItem(0);
        idle();
        assertTrue(alertMessage().toString().endsWith("/a.mp3"));
        // Exactly one confirmation appears, so the destroyed screen did not answer the broadcast
        // too.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void ratingPromptOnTheFourthOpeningGiftOpensTheStoreSettingsIconGoesBack() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int opening = 1; opening <= 4; opening++) {
            // Resetting makes alert() return null on an opening that shows no dialog, which is why
            // the check below guards against null.
            ShadowAlertDialog.reset();
            openList();
            // Only the fourth opening shows the rating prompt.
            assertEquals(opening == 4, alert() != null && alert().isShowing());
        }
        click(R.id.img_bar_gift);
        // The gift icon starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(list).getNextStartedActivity().getAction());
        click(R.id.img_bar_settings);
        // The settings icon finishes the list, which takes the user back to the main screen.
        assertTrue(list.isFinishing());
    }
}
