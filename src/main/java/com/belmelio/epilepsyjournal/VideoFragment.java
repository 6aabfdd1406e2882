package com.belmelio.epilepsyjournal;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Placeholder for the video player: it shows which video id it holds. No player library is
 * available here.
 */
public class VideoFragment extends Fragment {

    private static final String TAG = "VideoFragment";

    private String videoId;
    private TextView videoView;

    public VideoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoView = new TextView(inflater.getContext());
        videoView.setGravity(Gravity.CENTER);
        // White reads on the black video box around it.
        videoView.setTextColor(Color.WHITE);
        showVideoId();
        return videoView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        videoView = null;
    }

    public void setVideoId(String id) {
        videoId = id;
        showVideoId();
    }

    public void pause() {
        Log.d(TAG, "pause " + videoId);
    }

    private void showVideoId() {
        if (videoView != null)
            videoView.setText(videoId == null ? "" : "Video: " + videoId);
    }
}
