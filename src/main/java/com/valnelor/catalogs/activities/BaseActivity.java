/*
 * Gives every screen a shared base: the orientation flag in AppContext, one reusable progress
 * dialog, a check for an active network and an OK alert that can close the screen. Subclasses must
 * call super.onCreate so that AppContext.mIsPortrait is set before their own setup runs.
 */
package com.valnelor.catalogs.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valnelor.catalogs.core.AppContext;

/**
 * Base of every screen: keeps AppContext.mIsPortrait in step with the current configuration and
 * gives the progress dialog, network check and alerts the screens share.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Made on the first showProgressDialog call and then reused, so a new message replaces the old
     * one in the same dialog.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any orientation other than landscape, including square or undefined, counts as portrait.
        AppContext.mIsPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public void showProgressDialog(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            // The user cannot cancel it with back, so the screen must call hideProgressDialog when
            // the work ends.
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        // Does nothing if no dialog was ever made or it is already hidden, so it can be called
        // whatever state the screen is in.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, and the check then gives false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * An alert with an OK button; with finishOnDismiss the screen closes when it is dismissed.
     */
    public void showDismissiveAlerts(String message, final boolean finishOnDismiss) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (finishOnDismiss) {
                            finish();
                        }
                    }
                })
                .show();
    }
}
