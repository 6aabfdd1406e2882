package com.belmelio.epilepsyjournal;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.belmelio.epilepsyjournal.YouTubeHelper.VideoItem;
import com.belmelio.epilepsyjournal.YouTubeHelper.YouTubeConnectorVideos;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.DeviceCodeServer;
import youtube.PlaylistServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signed in through the auth stand-in, every store and read goes through the Firebase replacements. */
public class SignedInTest extends AppTest {

    private void signIn() {
        System.setProperty("firebase.auth.uid", "user-1");
        System.setProperty("firebase.auth.email", "user@example.com");
    }

    /** Runs the main looper until an alert with a message shows, for at most ten seconds. */
    private static String awaitAlert() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && shadowOf(dialog).getMessage() != null) return shadowOf(dialog).getMessage().toString();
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

    @Test
    public void watchAsksForItsCodeAndTheUserSeesTheOneTheBackendKeeps() throws Exception {
        DeviceCodeServer server = new DeviceCodeServer();
        try {
            prefs().edit().putString("backend_url", server.getBaseUrl()).commit();
            settingsFromWatch();
            assertEquals(app.getString(R.string.dialog_message_error_signin_required), awaitAlert());

            signIn();
            ShadowAlertDialog.reset();
            settingsFromWatch();
            String code = awaitAlert();
            assertNotNull(code);
            assertTrue(code, code.matches("\\d{6}"));
            ShadowAlertDialog.reset();
            settingsFromWatch();
            assertEquals(code, awaitAlert());
        } finally {
            server.stop();
        }
    }

    @Test
    public void watchMessageOnStartPathOpensTheAppForTheCode() {
        DataLayerListenerService service = Robolectric.buildService(DataLayerListenerService.class).create().get();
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
        for (int i = 0; i < 52; i++) videos.add(new PlaylistServer.Video("Title " + i, "About " + i, "http://img/" + i, "vid" + i));
        PlaylistServer server = new PlaylistServer(Collections.singletonMap("PL1", videos));
        try {
            prefs().edit().putString("youtube_root_url", server.getRootUrl()).commit();
            ArrayList<VideoItem> items = new YouTubeConnectorVideos(app).search("PL1");
            assertEquals(52, items.size());
            assertEquals("Title 51", items.get(51).getTitle());
            assertEquals("vid51", items.get(51).getId());
            assertEquals("http://img/0", items.get(0).getThumbnailURL());
            assertNull(new YouTubeConnectorVideos(app).search("missing"));
        } finally {
            server.stop();
        }
    }

    private static MessageEvent message(final String path) {
        return new MessageEvent() {
            @Override public int getRequestId() { return 0; }
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return new byte[0]; }
            @Override public String getSourceNodeId() { return "node"; }
        };
    }
}
