/*
 * Each call checks the done flag first, then stores the incremented count before deciding whether
 * to prompt. The count therefore advances even on calls that show nothing. Later only closes the
 * dialog and leaves the count running, while Rate now and Never both end the prompts.
 */
package com.elvaren.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.elvaren.R;
import com.elvaren.app.PreferencesConstants;

/**
 * Asks for a store rating on the first call and again every LAUNCHES_BETWEEN_PROMPTS calls, until
 * the user rates or declines for good. The count and the answer live in their own preferences.
 */
public class Rater {
    private static final int LAUNCHES_BETWEEN_PROMPTS = 5;
    private static final String LAUNCHES = "launches";
    private static final String DONE = "done";

    public static void rate(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PreferencesConstants.RATE_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DONE, false)) return;
        int launches = prefs.getInt(LAUNCHES, 0);
        prefs.edit().putInt(LAUNCHES, launches + 1).apply();
        // Uses the count read before the increment: a stored 0 prompts on the first call, then 5,
        // 10 and so on. For example, the sixth call reads 5, and 5 % 5 == 0, so it prompts.
        if (launches % LAUNCHES_BETWEEN_PROMPTS != 0) return;

        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONE, true).apply();
                        // Done is set before the store page opens, so the prompt never returns
                        // once Rate now is pressed.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Never records the same flag as Rate now, so declining also ends the
                        // prompts.
                        prefs.edit().putBoolean(DONE, true).apply();
                    }
                })
                .show();
    }
}
