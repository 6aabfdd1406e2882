/*
 * Wearable message listener that launches the main activity when a message arrives on the
 * "/start-app" path. It also offers a static helper that checks by exact name whether a process is
 * running.
 */
package com.belmelio.epilepsyjournal;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;

public class DataLayerListenerService extends WearableListenerService {

    private static final String START_APP = "/start-app";

    /**
     * Checks if a particular process is running.
     * @param ctx The application context.
     * @param processName The process name to search for.
     * @return True if the process is running.
     */
    public static boolean isAppRunning(final Context ctx, final String processName) {
        // Returns true on the first running process whose name equals processName exactly. A null
        // process list counts as not running.
        final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (null != procInfos) {
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        super.onMessageReceived(messageEvent);

        Log.i("Wear", "Message Received");

        // Messages on any other path are only logged.
        if( messageEvent.getPath().equals( START_APP )) {

            Intent launchIntent = new Intent(this, MainActivity.class);
            // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP brings an
            // existing MainActivity instance forward and removes the activities above it.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.putExtra("GET", "CODE");
            startActivity(launchIntent);

        }
    }

}
