package com.elvaren.view;

import android.content.DialogInterface;

import com.elvaren.R;
import com.elvaren.activity.MainActivity;

/**
 * A title and a message with an OK button that closes it.
 */
public class MessageDialog extends android.app.AlertDialog {

    public MessageDialog(MainActivity main, int titleRes, int messageRes) {
        super(main);
        setTitle(titleRes);
        setMessage(main.getString(messageRes));
        setButton(BUTTON_POSITIVE, main.getString(R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
