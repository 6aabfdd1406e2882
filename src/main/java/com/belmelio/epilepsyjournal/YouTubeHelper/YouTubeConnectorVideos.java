/*
 * Fetches every video of a YouTube playlist through the YouTube Data API client and turns each
 * playlist entry into a VideoItem. The constructor builds the client once and prepares one
 * playlist-items query with the key, a trimmed field list and a page size of 50. search reuses
 * that same query object and changes only the playlist id and page token, so two overlapping
 * searches on one instance would overwrite each other's settings. Failures in either step are
 * shown to the user through utility.alert instead of being thrown.
 */
package com.belmelio.epilepsyjournal.YouTubeHelper;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.belmelio.epilepsyjournal.R;
import com.belmelio.epilepsyjournal.utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class YouTubeConnectorVideos {
    private YouTube youTube;
    private YouTube.PlaylistItems.List query;
    private Context context;

    /**
     * Sent as the API key on every request made through the query below.
     */
    public final static String youtubeKey = "YOUR_YOUTUBE_API_KEY";

    // Constructor
    public YouTubeConnectorVideos(Context context) {
        this.context = context;
        // The request initializer adds nothing to the requests, so the only credential sent is the
        // key set on the query.
        youTube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
            }
        }).setApplicationName(context.getString(R.string.app_name))
                // The API's root address is a setting; its default is the real API's.
                .setRootUrl(PreferenceManager.getDefaultSharedPreferences(context).getString("youtube_root_url", YouTube.DEFAULT_ROOT_URL))
                .build();

        try {
            query = youTube.playlistItems().list("id,snippet");
            query.setKey(youtubeKey);
            // Asks only for the fields that search reads, plus nextPageToken, which drives the
            // paging loop; removing a field here makes the matching getter in search come back
            // empty.
            query.setFields("items(id,snippet/title,snippet/description,snippet/thumbnails/default/url,snippet/resourceId/videoId),nextPageToken");
            // Page size: a playlist of 120 videos is fetched in three pages of 50, 50 and 20.
            query.setMaxResults(50L);
        } catch (IOException e) {
            // The error is reported in a dialog rather than thrown, so construction still
            // completes.
            utility.alert(context, context.getString(R.string.dialog_message_error_youtube) + " " + e.getLocalizedMessage());
        }
    }

    // Fetch all videos of a playlist, page by page
    public ArrayList<VideoItem> search(String playlistId) {
        query.setPlaylistId(playlistId);
        String nextPageToken = "";
        List<VideoItem> items = new ArrayList<VideoItem>();
        try {
            // The loop runs at least once and stops when a response carries no next-page token,
            // which is how the last page is recognised.
            do {
                query.setPageToken(nextPageToken);
                PlaylistItemListResponse response = query.execute();
                List<PlaylistItem> vItems = response.getItems();
                nextPageToken = response.getNextPageToken();

                // Each playlist entry becomes one VideoItem; the id stored is the video id from
                // the resource, not the playlist item id.
                for (PlaylistItem item : vItems) {
                    VideoItem vItem = new VideoItem();
                    vItem.setTitle(item.getSnippet().getTitle());
                    vItem.setDescription(item.getSnippet().getDescription());
                    vItem.setThumbnailURL(item.getSnippet().getThumbnails().getDefault().getUrl());
                    vItem.setId(item.getSnippet().getResourceId().getVideoId());
                    items.add(vItem);
                }
            } while (nextPageToken != null);
        } catch (IOException e) {
            utility.alert(context, context.getString(R.string.dialog_message_error_youtube_playlist) + " " + e.getLocalizedMessage());
            // Returning null discards any pages already fetched, so callers get either the whole
            // playlist or nothing.
            return null;
        }

        // Copies the collected items into the ArrayList type the method declares.
        return new ArrayList<VideoItem>(items);
    }
}
