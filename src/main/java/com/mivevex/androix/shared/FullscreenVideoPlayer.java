/*
 * Opens a black full-screen frame that holds a VideoView with media controls, and keeps the
 * playback position across pauses and recreation. onPause records the position,
 * onSaveInstanceState stores it under "position", onCreate reads it back, and onResume seeks to it
 * and starts. When the url extra is missing, videoView stays null, which onResume and onPause
 * check for.
 */
package com.mivevex.androix.shared;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.mivevex.androix.R;
import com.mivevex.shared.util.BCLog;

/**
 * Plays the video at the intent's url full screen, with the standard media controls. The screen
 * closes when the video ends or can't be played.
 */
public class FullscreenVideoPlayer extends Activity {
    public static final BCLog log = BCLog.uiLog;

    public static final String EXTRA_VIDEO_URL = "com.mivevex.video_url";

    /**
     * Main-thread handler for work posted from observers.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public VideoView videoView;

    /**
     * Playback position kept across pause and recreation, in ms.
     */
    public int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar and keeps the display from sleeping while the video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String url = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        // Nothing can play without a url, so the screen finishes before any views are built.
        if (url == null) {
            log.warn("FullscreenVideoPlayer started without a video url");
            finish();
            return;
        }
        // A recreated screen, for example after rotation, continues from the saved position
        // instead of from the start.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnCompletionListener(mp -> finish());
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own; the toast replaces it.
        videoView.setOnErrorListener((mp, what, extra) -> {
            log.warn("video playback failed:", what, extra, url);
            Toast.makeText(this, R.string.video_playback_error, Toast.LENGTH_LONG).show();
            finish();
            return true;
        });
        videoView.setVideoURI(Uri.parse(url));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            // Seeking before start resumes at the kept position; on first start position is 0, so
            // playback begins at the start.
            videoView.seekTo(position);
            videoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            // The position is read before pausing, so the next onResume or onSaveInstanceState
            // uses it.
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
    }
}
