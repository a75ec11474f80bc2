/*
 * Plays the video path passed in the launching intent full screen, keeping the screen on, with a
 * loading view shown until the player reports prepared, completion or error. onCreate chooses live
 * or on-demand settings from the path, wires a MediaController to the VideoView and registers this
 * activity as all three listeners. onPause pauses playback and onDestroy stops it.
 */
package com.dratavia.home.isurveillance;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dratavia.isurveillance.R;
import com.dratavia.widget.MediaController;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.common.Util;
import com.pili.pldroid.player.widget.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays the "mVideoPath" extra full screen with the project's MediaController.
 */
public class AllScreenVideoPlayer extends Activity implements IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener {

    private VideoView mVideoView;
    private View mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView; Android rejects the request
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.all_screen_video_player);
        String videoPath = getIntent().getStringExtra("mVideoPath");
        mLoading = findViewById(R.id.all_screen_loading);
        mVideoView = (VideoView) findViewById(R.id.all_screen_video_view);

        // As in VideoPlayerActivity: a live stream gets no progress bar, no fast forward and the
        // live options.
        boolean isLiveStream = Util.isLiveStreaming(videoPath);
        // The two flags are opposites, so a live stream gets (false, true): no rewind or
        // fast-forward buttons and a hidden progress bar, while a file gets both buttons and the
        // bar.
        MediaController mediaController = new MediaController(this, !isLiveStream, isLiveStream);
        mediaController.setMediaPlayer(mVideoView);
        mVideoView.setMediaController(mediaController);
        AVOptions options = new AVOptions();
        options.setInteger("mediacodec", 1);
        if (isLiveStream) {
            options.setInteger("live-streaming", 1);
        }
        mVideoView.setAVOptions(options);
        mVideoView.setVideoPath(videoPath);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.requestFocus();
        // Shown while the stream opens; each of the three callbacks below hides it again.
        mLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        mLoading.setVisibility(View.GONE);
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        mLoading.setVisibility(View.GONE);
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        mLoading.setVisibility(View.GONE);
        // Returning true reports the error as handled to the player.
        return true;
    }

    @Override
    protected void onPause() {
        // Pausing here means playback does not keep running while the activity is hidden.
        mVideoView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops playback when the activity goes away.
        mVideoView.stopPlayback();
        super.onDestroy();
    }
}
