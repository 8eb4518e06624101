/*
 * Gives subclasses one non-cancelable "Loading..." dialog that showProgressDialog opens and
 * hideProgressDialog closes, so callers can pair them around asynchronous work.
 */
package com.alsarel.cloudminer;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity with one shared "Loading..." progress dialog.
 */
public class BaseActivity extends AppCompatActivity {
    private ProgressDialog mProgressDialog;

    public void showProgressDialog() {
        // The dialog is built on the first show only, so every later call re-shows the same
        // instance. A hide before any show does nothing.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
