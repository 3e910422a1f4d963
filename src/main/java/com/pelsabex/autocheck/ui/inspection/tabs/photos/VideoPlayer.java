/*
 * Plays the video whose path arrives in the launching intent's "videoPath" extra, with standard
 * playback controls, starting as soon as the activity is created.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.photos;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelsabex.autocheck.R;

import app.base.PermissionIdleActivity;

public class VideoPlayer extends PermissionIdleActivity {

    String videoPath;

    VideoView videoView;
    DisplayMetrics displayMetrics;
    MediaController mediaController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        videoPath = getIntent().getStringExtra("videoPath");

        setupVideoView();
    }


    public void setupVideoView(){
        videoView = (VideoView) findViewById(R.id.video_player_view);
        mediaController = new MediaController(this);
        displayMetrics = new DisplayMetrics();
        // The display's pixel size becomes the view's minimum size, so the video area tries to
        // fill the screen.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        videoView.setMinimumWidth(width);
        videoView.setMinimumHeight(height);

        videoView.setMediaController(mediaController);

        videoView.setVideoPath(videoPath);
        // Playback starts immediately, without waiting for user input.
        videoView.start();
    }
}
