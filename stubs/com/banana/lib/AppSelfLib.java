// Stand-in (stubs/) for the store and rating promotion library: it opens the store or a mail
// through intents and never sells anything.
package com.banana.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppSelfLib {

    /** Opens the store's list of the publisher's other apps. */
    public static void openGooglePlayNewApp(Context context) {
        open(context, "market://search?q=pub:" + context.getPackageName());
    }

    /** Shows the rating prompt on the start whose count reaches startCount, once. */
    public static void showRateActivityNewStyleHighScore(Context context, int startCount, String mail, String subject) {
        SharedPreferences prefs = context.getSharedPreferences("app_self_lib", Context.MODE_PRIVATE);
        int starts = prefs.getInt("starts", 0) + 1;
        prefs.edit().putInt("starts", starts).apply();
        if (starts == startCount) {
            showRateActivityNewStyleHighScore(context, mail, subject);
        }
    }

    /** Rate opens the app's store listing, Feedback a mail to the given address. */
    public static void showRateActivityNewStyleHighScore(final Context context, final String mail, final String subject) {
        new AlertDialog.Builder(context)
                .setMessage("Do you like this app? Please rate it.")
                .setPositiveButton("Rate", (dialog, which) ->
                        open(context, "market://details?id=" + context.getPackageName()))
                .setNegativeButton("Feedback", (dialog, which) ->
                        open(context, "mailto:" + mail + "?subject=" + Uri.encode(subject)))
                .setNeutralButton("Later", null)
                .show();
    }

    private static void open(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
