/*
 * Holds the result of one frame read. isSuccess is true only when a non-null bitmap was supplied.
 * recycle releases that bitmap at most once and then clears it.
 */
package com.dratavia.mjpeg;

import android.graphics.Bitmap;

class MjpegFrame {
    public MjpegFrame() {
        init(false, null);
    }

    public MjpegFrame(Bitmap frame) {
        if (frame != null) {
            init(true, frame);
        } else {
            init(false, null);
        }
    }

    private void init(boolean success, Bitmap frame) {
        mSuccess = success;
        mFrame = frame;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public Bitmap getFrame() {
        return mFrame;
    }

    /**
     * Skips recycling a bitmap that is already recycled, then drops the reference; afterwards
     * getFrame returns null while isSuccess keeps its earlier value.
     */
    public void recycle() {
        if (mFrame != null) {
            if (!mFrame.isRecycled()) {
                mFrame.recycle();
            }
            mFrame = null;
        }
    }

    private boolean mSuccess;
    private Bitmap mFrame;
}
