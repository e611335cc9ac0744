/*
 * Offers the store page. When cancelable is false the dialog cannot be closed by back, by a touch
 * outside or by its button, so the store is the only way on.
 */
package com.elvaren.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.elvaren.R;
import com.elvaren.activity.MainActivity;

/**
 * Tells that a newer version is out; "update" opens the app's store page. Not cancelable (an
 * important update), it has no "later" and stays up after "update".
 */
public class UpdateDialog extends AlertDialog {
    private final MainActivity main;
    private final boolean cancelable;

    public UpdateDialog(MainActivity main, boolean cancelable) {
        super(main);
        this.main = main;
        this.cancelable = cancelable;
        setTitle(R.string.update_title);
        setMessage(main.getString(R.string.update_message));
        setCancelable(cancelable);
        // A null listener here only creates the button; show replaces its click handling.
        setButton(BUTTON_POSITIVE, main.getString(R.string.update_now), (DialogInterface.OnClickListener) null);
        if (cancelable) {
            setButton(BUTTON_NEGATIVE, main.getString(R.string.update_later), (DialogInterface.OnClickListener) null);
        }
    }

    @Override
    public void show() {
        // getButton returns the button only after the dialog is created, so the listener can only
        // be set after super.show().
        super.show();
        // Setting the button view's own listener replaces AlertDialog's handler, which would
        // otherwise dismiss the dialog on every press.
        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + main.getPackageName())));
                if (cancelable) {
                    dismiss();
                }
            }
        });
    }
}
