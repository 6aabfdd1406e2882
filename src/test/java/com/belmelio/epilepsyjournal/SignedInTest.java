/*
 * Covers signed-in flows outside the screens: local records uploaded at sign-in, the watch's
 * request for a device code, the wearable message that opens the app, and reading a YouTube
 * playlist. signIn is called inside the tests instead of before each one, so the code test can
 * first run signed out. cloud reads the children below the fixed uid through the database the app
 * uses, and awaitAlert polls the main looper for an alert's message. The two local HTTP servers
 * are stopped in finally blocks, so a failing assertion does not leave them running.
 */
package com.belmelio.epilepsyjournal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.belmelio.epilepsyjournal.YouTubeHelper.VideoItem;
import com.belmelio.epilepsyjournal.YouTubeHelper.YouTubeConnectorVideos;
import com.belmelio.epilepsyjournal.firebase_models.SeizureModel;
import com.google.android.gms.wearable.MessageEvent;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import backend.DeviceCodeServer;
import youtube.PlaylistServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Signed in through the auth stand-in, every store and read goes through the Firebase replacements. */
public class SignedInTest extends AppTest {

    private void signIn() {
        // Must run before the activity it should affect is built.
        System.setProperty("firebase.auth.uid", "user-1");
        System.setProperty("firebase.auth.email", "user@example.com");
    }

    /** Runs the main looper until an alert (not a progress dialog) shows, for at most ten seconds. */
    private static String awaitAlert() throws InterruptedException {
        // Returns null instead of failing on timeout, so the caller's assertEquals reports what
        // was expected.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it is excluded by type; a dialog without a
            // message is skipped too.
            if (dialog != null && !(dialog instanceof ProgressDialog) && shadowOf(dialog).getMessage() != null) {
                return shadowOf(dialog).getMessage().toString();
            }
            Thread.sleep(50);
        }
        return null;
    }

    private SettingsActivity settingsFromWatch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("GET", "CODE")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("CODE", settings.getStringExtra("GET"));
        return Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    }

    /** The children under <uid>/path, read back through the database replacement. */
    private static List<DataSnapshot> cloud(String path) {
        final List<DataSnapshot> children = new ArrayList<>();
        FirebaseDatabaseUtility.getFirebaseDatabase().getReference().child("user-1/" + path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // Children are collected inside the callback, and the idle below delivers
                        // that callback before the list is returned.
                        for (DataSnapshot child : snapshot.getChildren()) children.add(child);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return children;
    }

    @Test
    public void localRecordsGoUpAtSignInAndNewOnesAreStoredUnderTheUser() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Saved locally before signIn, while no user is signed in.
        DbHelper.getInstance(app).insertSeizure(seizure("2020-05-01", "10:00", "1:00", "Tonic"));
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Once main has started signed in, the local record is found in the cloud.
        assertEquals(1, cloud("records").size());

        main.findViewById(R.id.fab_new_seizure).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Answers the new-seizure request as the entry screen would, with a seizure dated today in
        // the result extra.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("result", seizure(today, "00:01", "0:30", "Absence")));
        shadowOf(Looper.getMainLooper()).idle();

        List<DataSnapshot> records = cloud("records");
        assertEquals(2, records.size());
        // The new record is the second child, after the uploaded one.
        assertEquals("Absence", records.get(1).getValue(SeizureModel.class).getType());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.calendar_list)).getAdapter().getItemCount());
        assertEquals(1, DbHelper.getInstance(app).getDbSize());
    }

    @Test
    public void watchAsksForItsCodeAndTheUserSeesTheOneTheBackendKeeps() throws Exception {
        DeviceCodeServer server = new DeviceCodeServer();
        try {
            prefs().edit().putString("backend_url", server.getBaseUrl()).commit();
            settingsFromWatch();
            // Signed out, the request ends in the sign-in-required alert and no code is shown.
            assertEquals(app.getString(R.string.dialog_message_error_signin_required), awaitAlert());

            signIn();
            // Clears the earlier alert so that awaitAlert cannot return it again.
            ShadowAlertDialog.reset();
            settingsFromWatch();
            String shown = awaitAlert();
            // The server keeps one code per uid, so fetching it directly returns the same code the
            // app was shown.
            try (java.util.Scanner backend = new java.util.Scanner(
                    new java.net.URL(server.getBaseUrl() + "/_functions-dev/DeviceCode/user-1").openStream(), "UTF-8")) {
                assertEquals(backend.nextLine(), shown);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void watchMessageOnStartPathOpensTheAppForTheCode() {
        DataLayerListenerService service = Robolectric.buildService(DataLayerListenerService.class).create().get();
        // A path other than /start-app starts nothing.
        service.onMessageReceived(message("/other"));
        assertNull(shadowOf(app).getNextStartedActivity());
        service.onMessageReceived(message("/start-app"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("CODE", started.getStringExtra("GET"));
    }

    @Test
    public void playlistIsReadPageByPage() throws Exception {
        List<PlaylistServer.Video> videos = new ArrayList<>();
        // With 52 videos, the checks on index 51 show that the reader followed the playlist to its
        // end.
        for (int i = 0; i < 52; i++) videos.add(new PlaylistServer.Video("Title " + i, "About " + i, "http://img/" + i, "vid" + i));
        PlaylistServer server = new PlaylistServer(Collections.singletonMap("PL1", videos));
        try {
            // Points the connector at the local server through the same preference the app reads.
            prefs().edit().putString("youtube_root_url", server.getRootUrl()).commit();
            ArrayList<VideoItem> items = new YouTubeConnectorVideos(app).search("PL1");
            assertEquals(52, items.size());
            assertEquals("Title 51", items.get(51).getTitle());
            assertEquals("vid51", items.get(51).getId());
            assertEquals("http://img/0", items.get(0).getThumbnailURL());
            // An unknown playlist id yields null rather than an empty list.
            assertNull(new YouTubeConnectorVideos(app).search("missing"));
        } finally {
            server.stop();
        }
    }

    /**
     * Only the path matters to the service here; the other fields get fixed values.
     */
    private static MessageEvent message(final String path) {
        return new MessageEvent() {
            @Override public int getRequestId() { return 0; }
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return new byte[0]; }
            @Override public String getSourceNodeId() { return "node"; }
        };
    }
}
