/*
 * Stand-in for the PLDroid player's VideoView. It decodes nothing, fetches nothing and draws black;
 * it keeps the path and options it is given and plays a nominal clip:
 * - setVideoPath(path) posts "prepared" to the main looper (so listeners set right after it are
 *   called); playback then starts by itself, as the app never calls start().
 * - A path it cannot open (empty, a scheme other than http(s)/rtmp/rtsp/file, or a local file that
 *   does not exist) is reported instead to the error listener as what=-10000, extra=-2.
 * - The position advances with SystemClock.uptimeMillis() while playing and stops at a nominal
 *   duration of 60 s, where "completion" is reported; start() after that plays from 0 again.
 *   A live stream (option "live-streaming" = 1, or an rtmp/rtsp path) has no duration (-1), keeps
 *   going and never completes.
 * - The project's MediaController is placed over the view, shown when playback starts and toggled
 *   by a touch; the view is the control interface it is given.
 * getVideoPath() returns the path it was last given.
 */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dratavia.widget.MediaController;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.common.Util;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoView extends View implements IMediaPlayer, android.widget.MediaController.MediaPlayerControl {

    private static final int NOMINAL_DURATION_MS = 60 * 1000;
    /** The player's generic failure, with the reason in extra. */
    private static final int ERROR_WHAT = -10000;
    /** Nothing to open at the path (ENOENT). */
    private static final int ERROR_NO_SOURCE = -2;

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_COMPLETED = 4;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mVideoPath;
    private AVOptions mOptions = new AVOptions();
    private boolean mLive;
    private volatile int mState = STATE_IDLE;
    /** Position in ms when playback last started, or the position while not playing. */
    private volatile long mPosition;
    private volatile long mStartedAt;
    private MediaController mMediaController;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    private final Runnable mPrepare = new Runnable() {
        @Override
        public void run() {
            prepare();
        }
    };

    private final Runnable mComplete = new Runnable() {
        @Override
        public void run() {
            mPosition = NOMINAL_DURATION_MS;
            mState = STATE_COMPLETED;
            if (mMediaController != null) {
                mMediaController.show(0);
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(VideoView.this);
            }
        }
    };

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
    }

    public void setAVOptions(AVOptions options) {
        mOptions = options == null ? new AVOptions() : options;
    }

    public void setVideoPath(String path) {
        stopPlayback();
        mVideoPath = path;
        mState = STATE_PREPARING;
        mHandler.post(mPrepare);
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    private void prepare() {
        if (!canOpen(mVideoPath)) {
            mState = STATE_ERROR;
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(this, ERROR_WHAT, ERROR_NO_SOURCE);
            }
            return;
        }
        mLive = mOptions.getInteger("live-streaming", 0) == 1 || Util.isLiveStreaming(mVideoPath);
        mState = STATE_PAUSED;
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(this);
        }
        if (mState != STATE_PAUSED) {
            return; // the listener stopped or replaced the video
        }
        start();
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
        if (mMediaController != null) {
            mMediaController.show();
        }
    }

    private static boolean canOpen(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        if (scheme == null) {
            return new File(path).exists();
        }
        if ("file".equalsIgnoreCase(scheme)) {
            return uri.getPath() != null && new File(uri.getPath()).exists();
        }
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "rtmp".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme);
    }

    private boolean isOpen() {
        return mState == STATE_PAUSED || mState == STATE_PLAYING || mState == STATE_COMPLETED;
    }

    /** Resumes a prepared video (from 0 after completion); before "prepared" it does nothing. */
    @Override
    public void start() {
        if (mState == STATE_COMPLETED) {
            mPosition = 0;
            mState = STATE_PAUSED;
        }
        if (mState != STATE_PAUSED) {
            return;
        }
        mStartedAt = SystemClock.uptimeMillis();
        mState = STATE_PLAYING;
        scheduleCompletion();
    }

    @Override
    public void pause() {
        if (mState != STATE_PLAYING) {
            return;
        }
        mPosition = getCurrentPosition();
        mState = STATE_PAUSED;
        mHandler.removeCallbacks(mComplete);
    }

    public void stopPlayback() {
        mHandler.removeCallbacks(mPrepare);
        mHandler.removeCallbacks(mComplete);
        mState = STATE_IDLE;
        mPosition = 0;
    }

    @Override
    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    @Override
    public int getDuration() {
        return isOpen() && !mLive ? NOMINAL_DURATION_MS : -1;
    }

    @Override
    public int getCurrentPosition() {
        long position = mPosition;
        if (mState == STATE_PLAYING) {
            position += SystemClock.uptimeMillis() - mStartedAt;
            if (!mLive) {
                position = Math.min(position, NOMINAL_DURATION_MS);
            }
        }
        return (int) position;
    }

    @Override
    public void seekTo(int msec) {
        seekTo((long) msec);
    }

    public void seekTo(long msec) {
        if (!isOpen() || mLive) {
            return;
        }
        mPosition = Math.max(0, Math.min(msec, NOMINAL_DURATION_MS));
        if (mState == STATE_COMPLETED) {
            mState = STATE_PAUSED;
        } else if (mState == STATE_PLAYING) {
            mStartedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mComplete);
        if (!mLive) {
            mHandler.postDelayed(mComplete, NOMINAL_DURATION_MS - mPosition);
        }
    }

    public void setMediaController(MediaController controller) {
        if (mMediaController != null && mMediaController != controller
                && mMediaController.getParent() instanceof ViewGroup) {
            ((ViewGroup) mMediaController.getParent()).removeView(mMediaController);
        }
        mMediaController = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
            controller.setAnchorView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mMediaController != null && isOpen()) {
            if (mMediaController.isShowing()) {
                mMediaController.hide();
            } else {
                mMediaController.show();
            }
        }
        return true;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public int getBufferPercentage() {
        // Fixed at 100 once open, since nothing is fetched; a real player reports how much it has
        // buffered.
        return isOpen() ? 100 : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return !mLive;
    }

    @Override
    public boolean canSeekForward() {
        return !mLive;
    }

    @Override
    public int getAudioSessionId() {
        // Fixed 0, as there is no audio; a real player returns its own session id.
        return 0;
    }
}
