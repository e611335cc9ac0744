/*
 * Builds an AlertDialog with a retry message, a retry button that runs the given listener, and a
 * cancel button.
 */
package com.elvaren.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elvaren.R;

/**
 * Tells that something went wrong; "retry" closes it and calls onRetry.
 */
public class RetryDialog extends AlertDialog {

    public RetryDialog(Context context, final SimpleListener onRetry) {
        super(context);
        setMessage(context.getString(R.string.retry_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onRetry.perform();
            }
        });
        // A null listener gives the button the default behaviour, which only dismisses the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
