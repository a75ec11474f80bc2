/*
 * A horizontal bar, built in code, that drives any MediaPlayerControl. The pause button toggles
 * playback, the optional buttons jump 15 s back or forward, and a 0–1000 seek bar is mapped onto
 * the duration. show(timeout) makes the bar visible, starts the mRefresh loop that updates
 * progress and time every 500 ms while playing, and schedules mHide; hide cancels both. Until
 * setMediaPlayer is called, button presses only show the bar again.
 */
package com.dratavia.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Playback control bar built in code: play/pause, rewind and fast forward (when asked for), a
 * progress bar and the time. The video view it is given to places it over its own bottom edge and
 * shows or hides it; once shown it hides itself after a few seconds.
 */
public class MediaController extends LinearLayout {

    /**
     * Auto-hide delay applied after each button press and after a drag ends.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int SEEK_STEP = 15000;
    /**
     * The seek bar always counts 0..1000 whatever the duration, so positions are scaled in both
     * directions.
     */
    private static final int PROGRESS_MAX = 1000;
    private static final int REFRESH_MILLIS = 500;

    private android.widget.MediaController.MediaPlayerControl mPlayer;
    private final ImageButton mPauseButton;
    private final SeekBar mProgress;
    private final TextView mTime;
    /**
     * True while the user holds the thumb, so the refresh loop neither moves the thumb nor reposts
     * itself.
     */
    private boolean mDragging;

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Reposts itself only while the bar is shown, not dragged and the player is playing, so
     * pausing or hiding ends the loop; show() starts it again.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            setProgress();
            if (isShowing() && !mDragging && mPlayer != null && mPlayer.isPlaying()) {
                postDelayed(mRefresh, REFRESH_MILLIS);
            }
        }
    };

    /**
     * @param useFastForward adds rewind and fast-forward buttons that move 15 s
     * @param disableProgressBar hides the progress bar, e.g. for a live stream
     */
    public MediaController(Context context, boolean useFastForward, boolean disableProgressBar) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // ARGB black with alpha 0xAA, so the video shows through the bar.
        setBackgroundColor(0xAA000000);

        mPauseButton = new ImageButton(context);
        mPauseButton.setBackgroundColor(Color.TRANSPARENT);
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                    } else {
                        mPlayer.start();
                    }
                }
                // Any press restarts the 3-s hide timer.
                show(DEFAULT_TIMEOUT);
            }
        });
        // Rewind goes before the pause button and fast forward after it, giving the order rew,
        // play, ff.
        if (useFastForward) {
            addView(seekButton(context, android.R.drawable.ic_media_rew, -SEEK_STEP));
        }
        addView(mPauseButton);
        if (useFastForward) {
            addView(seekButton(context, android.R.drawable.ic_media_ff, SEEK_STEP));
        }

        mProgress = new SeekBar(context);
        mProgress.setMax(PROGRESS_MAX);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                mDragging = true;
                // A timeout of 0 keeps the bar up for the whole drag.
                show(0);
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null) {
                    // Multiplying in long avoids int overflow: a 50-min video is 3,000,000 ms, and
                    // × 1000 exceeds the int range; with progress 250 it seeks to 750,000 ms.
                    mPlayer.seekTo((int) ((long) mPlayer.getDuration() * progress / PROGRESS_MAX));
                    setProgress();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                mDragging = false;
                show(DEFAULT_TIMEOUT);
            }
        });
        if (disableProgressBar) {
            mProgress.setVisibility(GONE);
        }
        // Width 0 with weight 1 lets the bar take the room left by the buttons and the time.
        addView(mProgress, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mTime = new TextView(context);
        mTime.setTextColor(Color.WHITE);
        mTime.setPadding(8, 0, 16, 0);
        addView(mTime);

        // Starts with full-size text and hidden until show() is called.
        setSize(0);
        setVisibility(GONE);
    }

    private ImageButton seekButton(Context context, int icon, final int step) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(icon);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    // Clamped at 0, so rewinding 15 s from 10 s seeks to 0.
                    mPlayer.seekTo(Math.max(0, mPlayer.getCurrentPosition() + step));
                }
                show(DEFAULT_TIMEOUT);
            }
        });
        return button;
    }

    /**
     * 1 makes a compact bar for a small player window; any other value a full-size one.
     */
    public void setSize(int size) {
        // TextView.setTextSize takes sp by default, so these are 12 sp and 16 sp.
        mTime.setTextSize(size == 1 ? 12 : 16);
    }

    public void setMediaPlayer(android.widget.MediaController.MediaPlayerControl player) {
        mPlayer = player;
        // Refreshes the icon to match the new player's state.
        updatePausePlay();
    }

    /**
     * Places the bar in the anchor's parent, over the anchor's bottom edge (or right after it in
     * other kinds of layout).
     */
    public void setAnchorView(View anchor) {
        // Detaches from an earlier parent first, because adding a view that already has a parent
        // throws.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        ViewParent p = anchor.getParent();
        // If the anchor is not inside a ViewGroup, the bar stays detached and is never drawn.
        if (!(p instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) p;
        ViewGroup.LayoutParams lp;
        // RelativeLayout rules need the anchor's id; aligning to its bottom, left and right lays
        // the bar over the anchor's bottom edge at the anchor's width.
        if (parent instanceof RelativeLayout && anchor.getId() != NO_ID) {
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.ALIGN_BOTTOM, anchor.getId());
            rlp.addRule(RelativeLayout.ALIGN_LEFT, anchor.getId());
            rlp.addRule(RelativeLayout.ALIGN_RIGHT, anchor.getId());
            lp = rlp;
        } else if (parent instanceof FrameLayout) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        } else {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Inserting right after the anchor draws the bar above it in frame and relative layouts.
        parent.addView(this, parent.indexOfChild(anchor) + 1, lp);
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the bar; it hides again after timeout ms, or stays when timeout is 0.
     */
    public void show(int timeout) {
        setVisibility(VISIBLE);
        updatePausePlay();
        // Removing the callback before posting keeps repeated show() calls from running two
        // refresh loops at once.
        removeCallbacks(mRefresh);
        post(mRefresh);
        removeCallbacks(mHide);
        // A timeout of 0 or below schedules no hide.
        if (timeout > 0) {
            postDelayed(mHide, timeout);
        }
    }

    public void hide() {
        removeCallbacks(mHide);
        // Both callbacks are cancelled so that a hidden bar neither refreshes nor hides a later
        // show().
        removeCallbacks(mRefresh);
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * The player's current position as "mm:ss"; minutes go past 59 ("61:05").
     */
    public String getTime() {
        return stringForTime(mPlayer == null ? 0 : mPlayer.getCurrentPosition());
    }

    private void updatePausePlay() {
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        mPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void setProgress() {
        if (mPlayer == null) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (duration > 0) {
            if (!mDragging) {
                // For example, position 90,000 and duration 600,000 give 150 on the 0–1000 bar.
                mProgress.setProgress((int) ((long) PROGRESS_MAX * position / duration));
            }
            mTime.setText(stringForTime(position) + " / " + stringForTime(duration));
        } else {
            // With no known duration, for example 0 on a live stream, only the position is shown.
            mTime.setText(stringForTime(position));
        }
        updatePausePlay();
    }

    private static String stringForTime(int millis) {
        // Example: 3,665,000 ms becomes 3665 s, which is 61 min and 5 s, so "61:05"; Locale.US
        // keeps the digits ASCII.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
