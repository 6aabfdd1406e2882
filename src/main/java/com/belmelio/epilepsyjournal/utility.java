package com.belmelio.epilepsyjournal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Small shared helpers: message dialogs and keeping access to documents picked through the
 * Storage Access Framework.
 */
public class utility {

    public static void alert(Context ctx, String message) {
        alert(ctx, null, message);
    }

    /**
     * Shows the message in a dialog with an OK button. Callable from any thread; without a live
     * Activity the message is shown as a Toast instead.
     */
    public static void alert(final Context ctx, final String title, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
                    new AlertDialog.Builder(ctx)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    String text = title == null ? message : title + "\n" + message;
                    Toast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Keeps read and write access to uri across restarts. Returns false when the provider does
     * not offer a persistable grant.
     */
    public static boolean obtainDurablePermission(ContentResolver cr, Uri uri) {
        try {
            cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }
}
