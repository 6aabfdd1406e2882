package com.belmelio.epilepsyjournal;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.GoogleApiClient;

public class ProgressDialogFragmentBase extends Fragment {
    public static GoogleApiClient mGoogleApiClient;
    private ProgressDialog mProgressDialog;

    public void hideProgressDialog() {
        // Only a showing dialog is released. One that was built but never shown stays and is
        // reused by the next call.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed before destruction so the dialog does not outlive its fragment.
        hideProgressDialog();
        super.onDestroy();
    }

    public void showProgressDialog(Context context, String text) {
        // The message is set only when the dialog is built, so later calls keep the first text.
        // Without a context no dialog is built or shown.
        if (mProgressDialog == null && context != null) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(text);
        }
        if (context!=null)
            mProgressDialog.show();
    }
}
