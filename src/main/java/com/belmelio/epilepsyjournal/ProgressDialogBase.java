/*
 * Base activity holding at most one ProgressDialog, created on the first showProgressDialog call
 * and dropped by hideProgressDialog or onDestroy.
 */
package com.belmelio.epilepsyjournal;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Base activity used to show a loading dialog when something is loading
 */

public abstract class ProgressDialogBase extends AppCompatActivity {

    /**
     * Static, so one client is shared by every subclass activity.
     */
    public static GoogleApiClient mGoogleApiClient;

    private ProgressDialog mProgressDialog;

    public void hideProgressDialog(){
        if (mProgressDialog!=null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public boolean isProgressDialogShowing(){
        if (mProgressDialog == null){
            return false;
        }else{
            return mProgressDialog.isShowing();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before destroy so the dialog window does not outlive its activity.
        hideProgressDialog();
        super.onDestroy();
    }

    /**
     * The message is set only when the dialog is created; a second call while it exists reuses the
     * old message.
     */
    public void showProgressDialog(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(message);
        }
        if (getApplicationContext()!=null)
            mProgressDialog.show();
    }
}
