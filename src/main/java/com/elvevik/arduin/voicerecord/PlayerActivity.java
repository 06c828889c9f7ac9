/*
 * Lists the recordings found in the storage folder and lets the user delete, rename or share the
 * selected one, either from the bottom buttons or through local broadcast commands. onCreate
 * inflates the list and button layouts, builds a RecordListAdapter over the folder, wires the
 * buttons, registers three LocalBroadcastManager receivers, then loads ads and counts launches
 * toward a rating prompt. Every action reads the adapter's selected index to find its file. Delete
 * and rename first compare that file with RecorderService's current file: they refuse while it is
 * recording, and otherwise mark the change so it is announced with ACTION_FILE_CHANGED.
 */
package com.elvevik.arduin.voicerecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.banana.lib.AppSelfLib;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.elvevik.arduin.voicerecord.adapter.RecordListAdapter;
import com.elvevik.arduin.voicerecord.util.ActCode;
import com.elvevik.arduin.voicerecord.util.RecordItem;
import com.elvevik.arduin.voicerecord.util.FileRenamer;

import java.io.File;
import java.util.regex.Pattern;

public class PlayerActivity extends Activity {

	private Activity activity;
    private LayoutInflater layoutInflater;

    /**
     * Storage path read in onCreate; selected paths are expected to start with it, since it is
     * stripped for display and prepended again to build rename targets.
     */
    private String recordingsFolder;

    /**
     * Kept in a field so the button callbacks can dismiss the dialog built in showDeleteDialog;
     * each call replaces it.
     */
    private AlertDialog deleteDialog;

    private LinearLayout topBody;
    private LinearLayout bottomBody;

    private ImageButton deleteButton;
    private ImageButton editButton;
    private ImageButton sendButton;

    private View buttonsView;
    private View listView;

    private MyListView fileList;
    private RecordListAdapter recordAdapter;

    private MediaPlayer mediaPlayer;

    private Context context;
    private ImageView settingsImage;

    /**
     * Reset to false at the start of each delete or rename, and set to true only when the selected
     * file is RecorderService's file and no recording is running; the dialogs receive it to decide
     * whether to send the file-changed broadcast.
     */
    boolean recordingSelected = false;

    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Held so its own OK callback can dismiss it; each showWarningDialog call overwrites it.
     */
    AlertDialog warningDialog;

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Used as the name of the SharedPreferences file opened in onCreate, not as a key inside it.
     */
    public static String preSharingClickedMoreApp = "PRE_SHARING_CLICKED_MORE_APP";
    public static String preSharingClickedVoteAppValue = "PRE_SHARING_CLICKED_VOTE_APP_VALUE";
    /**
     * Key of the launch counter that countRateOpportunity advances toward the rating prompt.
     */
    public static String preSharingCountRecord = "PRE_SHARING_COUNT_RECORD";
    public static String preSharingClickedMoreAppValue = "PRE_SHARING_CLICKED_MORE_APP_VALUE";
    /**
     * Cached copy of the stored launch counter, read in onCreate and again in
     * countRateOpportunity.
     */
    private int rateCount = 0;

    /**
     * Builds and shows a one-button alert whose only action is to dismiss it; the returned dialog
     * is ignored by every caller shown.
     */
    private AlertDialog showMessageDialog(String title, String message) {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(PlayerActivity.this)
            .setTitle(title)
            .setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(getString(android.R.string.ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            })
            .create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Asks for confirmation and, on yes, deletes the file at path and removes the adapter's
     * selected item, so path must be the file of the currently selected row.
     */
    private AlertDialog showDeleteDialog(String title, String message, final String path, final boolean deletingRecording) {
        // Strips the folder prefix and leaves a leading slash, so "<folder>/rec1.mp3" is shown as
        // "/rec1.mp3".
        String dialogText = path.replaceFirst(Pattern.quote(recordingsFolder), "");
        deleteDialog = new AlertDialog.Builder(PlayerActivity.this)
            .setTitle(title)
            .setMessage(message + " " + dialogText)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(getResources().getString(android.R.string.yes),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    File file = new File(path);
                    if (file.delete()) {
                        // Removal goes by the selected index, not by path, so it relies on the
                        // selection still pointing at this file's row when the user confirms.
                        recordAdapter.getItems().remove(recordAdapter.getSelectedIndex());

                        // Keeps the selection inside the shrunken list: with 3 items and index 2
                        // deleted, 2 items remain, 2 >= 2, so the index drops to 1; deleting the
                        // only item leaves 0 items and the index stays 0.
                        if(recordAdapter.getSelectedIndex() >= recordAdapter.getItems().size())
                            if(recordAdapter.getSelectedIndex() != 0)
                                recordAdapter.setSelectedIndex(recordAdapter.getSelectedIndex() - 1);
                            else
                                recordAdapter.setSelectedIndex(0);

                        recordAdapter.notifyDataSetChanged();

                        // True only when the deleted file was RecorderService's file; the
                        // broadcast then carries an empty path because no replacement file exists.
                        if (deletingRecording) {
                            sendFileChangedBroadcast("");
                        }
                    }
                    // Runs whether or not the delete succeeded; on failure the list is left as it
                    // was and the dialog simply closes.
                    deleteDialog.dismiss();
                    recordAdapter.notifyDataSetChanged();
                    // The interstitial loaded in loadAds is shown after either answer, but only
                    // once it has finished loading.
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            })
            .setNegativeButton(getResources().getString(android.R.string.no),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    deleteDialog.dismiss();
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            })
            .create();
        deleteDialog.show();
        return deleteDialog;
    }

    /**
     * Shows a custom, untitled dialog to rename the file at fileName (a full path), keeping its
     * extension; broadcastChange says whether a successful rename must be announced as the
     * recorder's file.
     */
    private void showRenameDialog(final String fileName, final boolean broadcastChange){
        final Dialog dialog = new Dialog(PlayerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_rename_file);
        try {
	        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	        // The dialog takes 80% of the screen width, e.g. 1080 px wide gives 864 px; failures
	        // here are only logged and the default size is kept.
	        int width = (int) (displayMetrics.widthPixels * 0.8);
	        dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
        	e.printStackTrace();
        }

        // Not cancelable, so the back key does not close it; only OK or Cancel can.
        dialog.setCancelable(false);

        TextView ok = (TextView)dialog.findViewById(R.id.btn_ok);
        TextView cancel = (TextView)dialog.findViewById(R.id.btn_cancel);
        String okText = getResources().getString(android.R.string.ok);
        String cancelText = getResources().getString(android.R.string.cancel);
        ok.setText(okText);
        cancel.setText(cancelText);

        final EditText editText = (EditText) dialog.findViewById(R.id.edt_file_name);
        try {
        	editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        	editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } catch (Exception e) {
			e.printStackTrace();
		}

        // Example: folder "/sdcard/rec" and fileName "/sdcard/rec/talk.mp3" give "/talk.mp3",
        // extension ".mp3" and edit text "talk"; the first dot splits, so "a.b.mp3" gives
        // extension ".b.mp3", and a name without a dot makes substring throw, which
        // renameSelectedFile's catch absorbs before the dialog is shown.
        final String fileNameWithoutDirectory = fileName.replaceFirst(Pattern.quote(recordingsFolder), "");
        final String extension = fileNameWithoutDirectory.substring(fileNameWithoutDirectory.indexOf("."));

        String dialogText = fileNameWithoutDirectory.substring(1, fileNameWithoutDirectory.indexOf("."));
        editText.setText(dialogText);
        editText.setSelection(editText.getText().length());

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldFileName = fileNameWithoutDirectory;
                String newFileName = editText.getText().toString();
                // An empty name is ignored and the dialog stays open.
                if (newFileName.equalsIgnoreCase("")) return;
                // Compares against the original base name; an unchanged name just closes the
                // dialog without touching the file.
                if (!newFileName.equals(fileNameWithoutDirectory.substring(1, fileNameWithoutDirectory.indexOf(".")))) {

                    // Rebuilds the name in the same slash-prefixed form as oldFileName, e.g.
                    // "memo" becomes "/memo.mp3".
                    newFileName = "/" + newFileName + extension;

                    File file = new File(recordingsFolder + newFileName);
                    // A clash with an existing file shows a warning and leaves the dialog open so
                    // the user can type another name.
                    if (file.exists()) {
                        String alreadyExist = getString(R.string.title_warning);
                        String alreadyExistMessage = getString(R.string.title_warning_file_exist);
                        showMessageDialog(alreadyExist, alreadyExistMessage);
                    } else {
                        // FileRenamer receives the folder plus the old and new slash-prefixed
                        // names, both relative to that folder.
                        boolean renamed = FileRenamer.renameFile(recordingsFolder, oldFileName, newFileName);
                        if (!renamed) {
                            showWarningDialog("Error, File was not be renamed!");
                        }
                        else {
                            // Replaces the File of the selected item in place, so the row keeps
                            // its position and selection instead of the list being reloaded.
                            int listIndex = recordAdapter.getSelectedIndex();
                            String renamedPath = recordingsFolder + newFileName;
                            File f = new File(renamedPath);
                            recordAdapter.getItems().get(listIndex).setFile(f);
                            recordAdapter.setSelectedIndex(listIndex);
                            recordAdapter.notifyDataSetChanged();
                            if (broadcastChange) {
                                sendFileChangedBroadcast(renamedPath);
                            }
                        }
                        recordAdapter.notifyDataSetChanged();
                        // Reached after both success and failure, so a failed rename closes the
                        // dialog behind the warning.
                        dialog.dismiss();
                    }
                } else {
                    dialog.dismiss();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows an alert with a fixed title and OK text rather than string resources; the field lets
     * its callback dismiss it.
     */
    private void showWarningDialog(String message){
        warningDialog = new AlertDialog.Builder(PlayerActivity.this)
            .setTitle("Warning")
            .setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("Ok",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    warningDialog.dismiss();
                }
            })
            .create();
        warningDialog.show();
    }

    /**
     * Advances the stored counter on each call: 0 becomes 1, 1 becomes 2, 2 becomes 3, and at 3 it
     * writes 6 and shows the rating prompt. Values above 3 are never changed again, so the prompt
     * appears once, on the fourth onCreate, which includes recreations after rotation.
     */
    private void countRateOpportunity() {
    	try {
			rateCount = preferences.getInt(preSharingCountRecord, 0);
			preferencesEditor = preferences.edit();
            
			if(rateCount <= 3) {
				if (rateCount == 3) {
					preferencesEditor.putInt(preSharingCountRecord, 6);
					preferencesEditor.commit();
					showRateApp();
					
				} else {
					preferencesEditor.putInt(preSharingCountRecord, rateCount + 1);
					preferencesEditor.commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process registered with it get
     * the new path.
     */
    private void sendFileChangedBroadcast(String path){
        Intent intent = new Intent(ActCode.ACTION_FILE_CHANGED);
        intent.putExtra(ActCode.EXTRA_FILE_PATH,path);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Opens the rating screen from AppSelfLib, passing a feedback address and the app name.
     */
    private void showRateApp() {
    	AppSelfLib.showRateActivityNewStyleHighScore(context,
			"feedback@mail.example"
			, getString(R.string.app_name));
    }
    
    /**
     * Adds a smart banner to the ll_ads layout and starts loading the interstitial that the delete
     * dialog shows later; both use ad unit ids from string resources.
     */
    private void loadAds() {
    	LinearLayout adsLayout = (LinearLayout)findViewById(R.id.ll_ads);
    	
        // Banner ad, hidden until it has loaded
        adView = new AdView(context);
        adView.setAdUnitId(getString(R.string.voice_recorder_player));
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setVisibility(View.GONE);
        
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                // Make the ad visible
            	adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        
        adsLayout.addView(adView);
        AdRequest bannerRequest = new AdRequest.Builder().build();
        adView.loadAd(bannerRequest);
        
        // Loaded only here, once per onCreate; showDeleteDialog checks isLoaded before showing it.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.recorder_full_screen_del_files));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
    
    /**
     * Must run after recordingsFolder and listView are set in onCreate; setButtonListeners depends
     * on the three buttons found here.
     */
    private void initFileList() {
        // Init file list
        fileList = (MyListView) listView.findViewById(R.id.list_file);
        deleteButton = (ImageButton) findViewById(R.id.btn_player_delete);
        editButton = (ImageButton) findViewById(R.id.btn_player_edit);
        sendButton = (ImageButton) findViewById(R.id.btn_player_send);

        // Clears the body first so the list layout is its only child.
        topBody.removeAllViews();
        topBody.addView(listView);

        File filesFolder = new File(recordingsFolder);

        // The adapter builds its items from the recordings folder and owns the selected index that
        // every action reads.
        recordAdapter = new RecordListAdapter(activity, context, filesFolder, mediaPlayer);
        
        fileList.setAdapter(recordAdapter);
        
        // The buttons are usable only when at least one recording exists; adapterReceiver repeats
        // this check on later list updates.
        if(recordAdapter.getItems().size() > 0){
            deleteButton.setEnabled(true);
            sendButton.setEnabled(true);
            editButton.setEnabled(true);
        } else {
            deleteButton.setEnabled(false);
            sendButton.setEnabled(false);
            editButton.setEnabled(false);
        }
        // Scrolls the list to the adapter's initial selected index.
        fileList.setSelection(recordAdapter.getSelectedIndex());
    }
    
    /**
     * Must run after initFileList, which looks up the buttons; a null button would throw here,
     * caught by onCreate's inner catch.
     */
    private void setButtonListeners(){
    
    	settingsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings icon in the bar acts as a back button, so the adapter is released
                // through onBackPressed.
                onBackPressed();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    deleteSelectedFile();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    renameSelectedFile();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int listIndex = recordAdapter.getSelectedIndex();
                    // Takes the same path as the ACT_SHARE command: the file of the adapter's
                    // selected item.
                    String filename = recordAdapter.getItems().get(listIndex).getFile().getPath();
                    shareFile(filename);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Rename entry point shared by the edit button and the ACT_RENAME broadcast; any exception,
     * such as an empty list making get fail, is only logged.
     */
    public void renameSelectedFile(){
        recordingSelected = false;
        try {
            int listIndex = recordAdapter.getSelectedIndex();
            String selectedFilePath = recordAdapter.getItems().get(listIndex).getFile().getPath();

            // Paths are compared case-insensitively with the file RecorderService last reported.
            String recordingPath = RecorderService.getFilePath();
            if (recordingPath != null && selectedFilePath != null &&
                    recordingPath.equalsIgnoreCase(selectedFilePath)) {
                if (RecorderService.isRecording()) {
                    showWarningDialog(getResources().getString(R.string.rename_warning_recording));
                    return;
                } else {
                    recordingSelected = true;
                }
            }

            if (selectedFilePath!=null && new File(selectedFilePath) != null) {
                showRenameDialog(selectedFilePath, recordingSelected);
            } else {
                showWarningDialog("No file was selected!");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Shares the file through the system chooser as an audio/mpeg ACTION_SEND; failures while
     * starting the chooser are logged, while other errors show the send-error dialog.
     */
    public void shareFile(String filename) {
        try {
            if(filename != null && new File(filename) != null) {
            	try {
            		Intent share = new Intent(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
                    share.setType("audio/mpeg");
                    activity.startActivity(Intent.createChooser(share, "Share file "));
				} catch (Exception e) {
					e.printStackTrace();
				}
            } else {
                showWarningDialog("No file was selected!");
            }
            recordAdapter.notifyDataSetChanged();
        } catch (Exception e){
        	showMessageDialog(context.getResources().getString(R.string.title_warning),
                    context.getResources().getString(R.string.error_to_send_file));
            e.printStackTrace();
        }
    }

    /**
     * Delete entry point shared by the delete button and the ACT_DELETE broadcast; unlike rename,
     * any error, e.g. get failing on an empty list, shows the delete-error dialog.
     */
    public void deleteSelectedFile(){
        recordingSelected = false;
        try {
            String deleteDialogTitle = getResources().getString(R.string.delete_file_title);
            String deleteDialogMessage = getResources().getString(R.string.delete_file_message);
            int listIndex = recordAdapter.getSelectedIndex();
            String selectedFilePath = recordAdapter.getItems().get(listIndex).getFile().getPath();
            String recordingPath = RecorderService.getFilePath();
            if (recordingPath != null && selectedFilePath != null &&
                    recordingPath.equalsIgnoreCase(selectedFilePath)) {
                // The file still being written cannot be deleted; a stopped recorder file is
                // allowed and marked with recordingSelected.
                if (RecorderService.isRecording()) {
                    showWarningDialog(getResources().getString(R.string.delete_warning_recording));
                    return;
                } else {
                    recordingSelected = true;
                }
            }
            if(selectedFilePath != null && new File(selectedFilePath) != null) {
                showDeleteDialog(deleteDialogTitle, deleteDialogMessage, selectedFilePath, recordingSelected);
            } else {
                showWarningDialog(getResources().getString(R.string.delete_file_no_file));
            }

        } catch (Exception e){
        	showMessageDialog(getResources().getString(R.string.title_warning),
                    context.getResources().getString(R.string.error_to_delete_file));
            e.printStackTrace();
        }
    }

    // Receiver for the delete, rename and share commands
    private BroadcastReceiver listReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Intents without extras are ignored.
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The stored context is this activity; commands arriving once it is finishing
                    // are dropped so no dialog is shown on a closing screen.
                    if (((Activity) PlayerActivity.this.context).isFinishing()) {
                        return;
                    }
                    // A missing code reads as 0 and triggers an action only if one of the ActCode
                    // constants equals 0.
                    int actCode = bundle.getInt(ActCode.EXTRA_ACT_CODE);
                    if (actCode == ActCode.ACT_DELETE) {
                        try {
                            deleteSelectedFile();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    else if (actCode == ActCode.ACT_RENAME){
                        try {
                            renameSelectedFile();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    else if (actCode == ActCode.ACT_SHARE){
                        try {
                            int listIndex = recordAdapter.getSelectedIndex();
                            String filename = recordAdapter.getItems().get(listIndex).getFile().getPath();
                            shareFile(filename);
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    };

    // Receiver to enable or disable the buttons
    private BroadcastReceiver adapterReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Bound to ACTION_LIST_UPDATED; repeats initFileList's rule so the buttons follow the
            // adapter's current item count.
            if(recordAdapter.getItems().size() > 0){
                deleteButton.setEnabled(true);
                sendButton.setEnabled(true);
                editButton.setEnabled(true);
            } else {
                deleteButton.setEnabled(false);
                sendButton.setEnabled(false);
                editButton.setEnabled(false);
            }
        }
    };

    // Receiver to refresh the file list
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
        	// Bound to ACTION_REFRESH_LIST; the adapter reloads its own items.
        	recordAdapter.refresh();
        }
    };

    @Override
    public void finish() {
        try {
            // LocalBroadcastManager ignores receivers that are not registered, so unregistering
            // here and again in onDestroy does not fail.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(adapterReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(listReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        try {
            // Releases the adapter's playback resources before the activity leaves; onDestroy
            // releases it a second time.
            recordAdapter.release();
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, which runs just below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {

            setContentView(R.layout.activity_player);

            // context and activity must be set before initFileList and loadAds, which both pass
            // them on.
            context = this;
            activity = this;

            layoutInflater = this.getLayoutInflater();

            settingsImage = (ImageView) findViewById(R.id.img_bar_settings);

            topBody = (LinearLayout) findViewById(R.id.rl_main_body);
            listView = layoutInflater.inflate(R.layout.child_list_file, null);

            ImageView giftImage = (ImageView) findViewById(R.id.img_bar_gift);
            giftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	try {
                		AppSelfLib.openGooglePlayNewApp(context);
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            });

            bottomBody = (LinearLayout) findViewById(R.id.rl_bottom_body);
            buttonsView = layoutInflater.inflate(R.layout.child_buttons_player, null);
            bottomBody.addView(buttonsView);

            // Read before initFileList, which builds the adapter from this folder.
            recordingsFolder = SoundRecorderPreferenceActivity.getStoragePath(context);
            // Opens the private preference file named by preSharingClickedMoreApp that holds the
            // launch counter.
            preferences = getApplicationContext().getSharedPreferences(preSharingClickedMoreApp
				, Activity.MODE_PRIVATE);
            rateCount = preferences.getInt(preSharingCountRecord, 0);
            try {
                initFileList();
                setButtonListeners();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Receivers are registered after the list and buttons exist, since adapterReceiver and
            // refreshReceiver use them directly.
            LocalBroadcastManager.getInstance(this).registerReceiver(adapterReceiver, new IntentFilter(ActCode.ACTION_LIST_UPDATED));
            LocalBroadcastManager.getInstance(this).registerReceiver(listReceiver, new IntentFilter(ActCode.ACTION_LIST_COMMAND));
            LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(ActCode.ACTION_REFRESH_LIST));
        }
        catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // Runs even when the layout setup above failed, so ads and the launch count do not depend
        // on it.
        try {
			loadAds();
			countRateOpportunity();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public void onDestroy() {
        // Frees the banner created in loadAds; it is null only if loadAds never reached its
        // creation.
        if (adView != null) {
            adView.destroy();
        }

        // Called without a null check, so it relies on initFileList having created the adapter.
        recordAdapter.release();
        // finish() is not called when the screen is destroyed for a rotation.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adapterReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(listReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pauses the banner together with the activity; onResume resumes it.
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // Restarts the banner paused in onPause before the activity resumes.
        if (adView != null) {
            adView.resume();
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
