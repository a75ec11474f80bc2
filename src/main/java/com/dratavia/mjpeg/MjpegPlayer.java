/*
 * Plays an MJPEG stream on a SurfaceView by giving the context, view and URL to an MjpegThread.
 * Whenever the view's layout changes, it redraws the thread's latest bitmap scaled to the new
 * size. play creates the thread on demand and starts it, while stop and setUrl tear it down.
 * recycle also detaches the layout listener and drops the context and view. The listener reads the
 * thread's bitmap between the thread's lockPlay and unLockPlay calls.
 */
package com.dratavia.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.URLUtil;

import com.dratavia.home.isurveillance.SingleCCTVActivity;

import java.security.InvalidParameterException;

public class MjpegPlayer {
    /**
     * Last bitmap taken from the thread for a layout redraw; it is public, and the listener
     * overwrites it on every layout change.
     */
    public Bitmap mBitmap;

    public MjpegPlayer(Context context, SurfaceView surfaceView) {
        this(context, surfaceView, null);
    }

    public MjpegPlayer(Context context, SurfaceView surfaceView, String url) {
        if (context == null) {
            throw new NullPointerException("Parameter 'context' cannot be null");
        }

        if (surfaceView == null) {
            throw new NullPointerException("Parameter 'surfaceView' cannot be null");
        }

        // A null URL is allowed here and can be supplied later through setUrl; a non-null one must
        // pass URLUtil.isValidUrl.
        if ((url != null) && (!URLUtil.isValidUrl(url))) {
            throw new InvalidParameterException("Parameter 'url' should be a valid url string");
        }

        mContext = context;
        mSurfaceView = surfaceView;
        mUrl = url;

        // The listener is kept in a field so recycle can remove exactly this instance from the
        // view.
        mSurfaceView.addOnLayoutChangeListener(mLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.i("MjpegPlayer", "layout_change");

                // Before play or after stop the thread is null, so a layout change draws nothing.
                if (mSurfaceView != null && mThread != null) {
                    SurfaceHolder mSurfaceHolder = mSurfaceView.getHolder();

                    //Draw Bitmap on SurfaceView
                    mThread.lockPlay();
                    Paint mPaint = new Paint();
                    mBitmap = mThread.mbitmap;

                    // Every branch below calls unLockPlay exactly once, so the lock taken above is
                    // released whether or not a frame gets drawn.
                    if (mBitmap == null) {
                        mThread.unLockPlay();
                    }else {

                        double d_src_width = mBitmap.getWidth();
                        double d_src_height = mBitmap.getHeight();
                        double d_dst_width = v.getWidth();
                        double d_dst_height = v.getHeight();

                        // Scale to fit the view while keeping the aspect ratio, centered
                        double ratio = Math.min((d_dst_width / d_src_width), (d_dst_height / d_src_height));
                        // Example: a 640x480 bitmap in a 1080x1920 view gives ratios 1.6875 and
                        // 4.0; the smaller one yields 1080x810, placed at x 0 and y (1920-810)/2 =
                        // 555.
                        int i_dst_width = (int) (d_src_width * ratio);
                        int i_dst_height = (int) (d_src_height * ratio);
                        int i_dst_x = (v.getWidth() - i_dst_width) / 2;
                        int i_dst_y = (v.getHeight() - i_dst_height) / 2;
                        Rect rec_dst = new Rect(i_dst_x, i_dst_y, i_dst_x + i_dst_width, i_dst_y + i_dst_height);


                        if (mSurfaceHolder == null) {
                            mThread.unLockPlay();
                        }else {
                            Canvas c = null;
                            synchronized (mSurfaceHolder) {
                                mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

                                // lockCanvas may return null when the surface is not ready;
                                // nothing is drawn then.
                                c = mSurfaceView.getHolder().lockCanvas();

                                // A null canvas or a bitmap already recycled by the thread is
                                // skipped, since drawing either would fail.
                                if (c == null || mBitmap.isRecycled())
                                    Log.i("MjpegPlayer", "isRecycled");
                                else
                                    c.drawBitmap(mBitmap, null, rec_dst, mPaint);
                            }
                            // The canvas is posted only when one was actually locked.
                            if (mSurfaceHolder != null && c != null) {
                                mSurfaceHolder.unlockCanvasAndPost(c);
                            }
                            mThread.unLockPlay();
                        }
                    }
                }
            }
        });
    }

    /**
     * The existing thread is reused if present. When the context is a SingleCCTVActivity, that
     * activity is registered to receive the thread's updates.
     */
    public void play() {
        if (mThread == null) {
            mThread = new MjpegThread(mContext, mSurfaceView, mUrl);
        }

        if(mContext instanceof  SingleCCTVActivity){
            mThread.setUpdateListener((SingleCCTVActivity) mContext);
        }
        mThread.start();
    }

    /**
     * The player stays usable after stop; the next play builds a fresh thread from the current
     * URL.
     */
    public void stop() {
        if (mThread != null) {
            mThread.stopPlay();
            mThread.recycle();
            mThread = null;
        }
    }

    /**
     * A valid URL stops playback, stores the URL and returns true without restarting; null stops
     * playback, keeps the old URL and returns false; an invalid URL returns false and leaves
     * playback running.
     */
    public boolean setUrl(String url) {
        boolean res = false;

        if ((url == null) || (URLUtil.isValidUrl(url))) {
            stop();

            if (url != null) {
                mUrl = url;

                res = true;
            }
        }

        return res;
    }

    /**
     * Unlike stop(), also drops the context and view, and leaves the view's layout changes, so the
     * player cannot be used again.
     */
    public void recycle() {
        // Stops the thread the same way stop() does before the view is released.
        if (mThread != null) {
            mThread.stopPlay();
            mThread.recycle();
            mThread = null;
        }

        if (mSurfaceView != null) {
            mSurfaceView.removeOnLayoutChangeListener(mLayoutListener);
        }
        mContext = null;
        mSurfaceView = null;
    }

    /**
     * Null until play and again after stop, setUrl or recycle; the layout listener checks it
     * before drawing.
     */
    private MjpegThread mThread;
    private View.OnLayoutChangeListener mLayoutListener;

    private Context mContext;
    private SurfaceView mSurfaceView;
    private String mUrl;
}
