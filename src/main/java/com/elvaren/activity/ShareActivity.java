package com.elvaren.activity;

import android.app.ProgressDialog;

import com.elvaren.R;
import com.elvaren.app.ShareApp;

public abstract class ShareActivity extends BillingActivity {
    private ProgressDialog progressDialog;

    public ShareApp getApp() {
        return (ShareApp) getApplication();
    }

    /**
     * One spinner dialog per activity; showing it again while it is up does nothing new.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_loading));
        }
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
