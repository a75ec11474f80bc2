/*
 * Streams motion-JPEG video from a URL onto a SurfaceView on its own thread. run() gets a response
 * body through fetchUrlInput and wraps it in MjpegInputStream. It then loops reading frames,
 * scaling each to fit the surface with its aspect ratio kept, centring it and drawing it under the
 * holder's lock. Other threads steer the loop only through volatile flags: stopPlay and recycle
 * end it, lockPlay and unLockPlay pause and resume it, and surfaceChanged updates the size it
 * scales to. When no stream is obtained, "No Input" is drawn once instead.
 */
package com.dratavia.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.security.InvalidParameterException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Registers itself as the holder's callback in the constructor so size changes reach the drawing
 * loop; recycle removes that registration.
 */
public class MjpegThread extends Thread implements SurfaceHolder.Callback{
	
	private final static String TAG = "MjpegThread";
	private Context mContext;
	private SurfaceView mSurfaceView;
	private final SurfaceHolder mSurfaceHolder;
	private String mUrl;
	private MjpegInputStream mMjpegInputStream;
	private Paint mPaint;
	private HttpURLConnection mUrlConnection;
	public volatile boolean mIsPlaying;
	/**
	 * Cached surface size in pixels, read in the constructor and again in surfaceChanged; an
	 * unlaid-out view gives 0, which the loop treats as not ready to draw.
	 */
	private int mSurfaceViewWidth;
	private int mSurfaceViewHeight;
	
	/**
	 * Written only on the streaming thread, inside the holder's monitor, after the frame has been
	 * drawn.
	 */
	public Bitmap mbitmap;
	
	public MjpegThread(Context context, SurfaceView surfaceView, String url) {
		if (null == context) {
			throw new NullPointerException("Parameter 'context' cannot be null");
		}
		if (null == surfaceView) {
			throw new NullPointerException("Parameter 'surfaceView' cannot be null");
		}
		// The url must be non-empty and also pass URLUtil.isValidUrl, or construction fails with
		// InvalidParameterException.
		if (TextUtils.isEmpty(url) || !URLUtil.isValidUrl(url)) {
			throw new InvalidParameterException("Parameter 'url' cannot be null or"
					+ " empty string, and should be a valid url ");
		}
		
		this.mContext = context;
		this.mSurfaceView = surfaceView;
		this.mSurfaceHolder = mSurfaceView.getHolder();
		this.mSurfaceHolder.addCallback(this);
		this.mUrl = url;
		// Set before the thread starts, so a stopPlay() while it still connects is not undone.
		this.mIsPlaying = true;
		// May be 0 if the view is built before layout; surfaceChanged refreshes both values later.
		this.mSurfaceViewWidth = mSurfaceView.getWidth();
		this.mSurfaceViewHeight = mSurfaceView.getHeight();
	}
	
	/**
	 * Receives the scaled draw size on the streaming thread, once per drawn frame and before the
	 * frame is drawn.
	 */
	public interface BitmapSizeUpdate{
		public void onSizeUpdate(int width,int height);
	}
	
	BitmapSizeUpdate mBitmapSizeUpdate;
	
	public void setUpdateListener(BitmapSizeUpdate l){
		this.mBitmapSizeUpdate = l;
	}
	
	@Override
	public void run() {
		// recycle() clears the context, so a thread started after recycle ends here without
		// connecting.
		if (null == this.mContext) {
			Log.w(TAG, "MjpegThread null Context");
			return;
		}
		
		InputStream is = fetchUrlInput();
		
		if (null != is) {
			mResponseStream = is;
			try{
				this.mMjpegInputStream = MjpegInputStream.create(this.mContext, is);
			}
			catch (NullPointerException ex) {
				Log.e(TAG, String.format("Create MjpegInputStream failed. [%s]", ex.getMessage()));
				try {
					is.close();
				} catch (IOException ignored) {
				}
				return;
			}
			
			// Created once and reused for every frame.
			this.mPaint = new Paint();
			
			// mIsPlaying and lock_work are volatile, so a change made from another thread is seen
			// by this loop.
			while (mIsPlaying) {
				// busy-wait while playback is locked
				if(lock_work){
					// The continue also rechecks mIsPlaying, so stopPlay still ends a paused loop.
					continue;
				}
				Canvas canvas = null;
				try {
					MjpegFrame frame = mMjpegInputStream.readJpegFrame();
					// A failed read is skipped and the next frame is tried, rather than ending
					// playback.
					if (!frame.isSuccess()) {
						continue;
					}
					
					// A frame read before the surface has a positive size is recycled rather than
					// drawn.
					if (this.mSurfaceViewWidth <= 0 || this.mSurfaceViewHeight <= 0) {
						frame.recycle();
						continue;
					}
					
					if (null != frame.getFrame()) {
						int bitmapWidth = frame.getFrame().getWidth();
						int bitmapHeight = frame.getFrame().getHeight();
						
						// we should fit the frame into mSurfaceView
						double ratio = Math.min((double) mSurfaceViewWidth / bitmapWidth,
								(double) mSurfaceViewHeight / bitmapHeight);
						
						// Example: surface 1080x720, frame 640x480 gives ratios 1.6875 and 1.5;
						// the smaller, 1.5, yields 960x720, so the frame fills the height.
						int destWidth = (int) (bitmapWidth * ratio);
						int destHeight = (int) (bitmapHeight * ratio);
						
						if(mBitmapSizeUpdate!=null){
							mBitmapSizeUpdate.onSizeUpdate(destWidth,destHeight);
						}
						
						// Leftover space is split evenly on both sides; continuing the example,
						// left is (1080-960)/2 = 60 and top is 0. Integer division drops an odd
						// pixel.
						int leftPos = (mSurfaceViewWidth - destWidth) / 2;
						int topPos = (mSurfaceViewHeight - destHeight) / 2;
						Rect drawRect = new Rect(leftPos, topPos, leftPos + destWidth, topPos + destHeight);
						
						if (null != this.mSurfaceHolder) {
							synchronized (this.mSurfaceHolder) {
								canvas = this.mSurfaceHolder.lockCanvas();
								this.mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
								
								canvas.drawBitmap(frame.getFrame(), null, drawRect, this.mPaint);
								
								// Keeps this frame for the redraw on a layout change and frees the
								// one it replaces.
								if (null != mbitmap) {
									mbitmap.recycle();
								}
								mbitmap = frame.getFrame();
							}
							
						} else {
							break;
						}
					}
				
				} catch (IOException ex) {
					// Any read or drawing error ends playback; the loop never reconnects.
					Log.e(TAG, String.format("Read jpeg frame failed: %s", ex.getMessage()));
					break;
				} catch (Exception ex) {
					Log.e(TAG, String.format("Exception occurs: %s", ex.getMessage()));
					break;
				}
				finally {
					// Posting in finally unlocks the surface even when drawing throws; canvas
					// stays null for skipped frames, so nothing is posted then.
					if (null != this.mSurfaceHolder && null != canvas) {
						this.mSurfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
			
			// Reached after stop or error; runs on this thread so the frame stream is closed by
			// the thread that read it.
			releaseResource();
		} else {

	        if (null != this.mSurfaceHolder) {
	            synchronized (this.mSurfaceHolder) {
	            	
	                Canvas canvas = null;
	                try {
	                    canvas = this.mSurfaceHolder.lockCanvas();
	                    
	                    Paint paint = new Paint();
	                    
	                    paint.setColor(this.mContext.getResources().getColor(
	                            android.R.color.white));
	                    // White text of size 66 drawn with its baseline at (10, 100).
	                    paint.setTextSize(66);
	                    canvas.drawText("No Input", 10, 100, paint);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                } finally {
	                    if (null != canvas) {
	                        this.mSurfaceHolder.unlockCanvasAndPost(canvas);
	                    }
	                }
	            }
	        }
	        
		}
	}
	
	/**
	 * Raw HTTP body stream that the frame stream wraps.
	 */
	InputStream mResponseStream;
	
	/**
	 * Sends an empty JSON-typed POST to mUrl and returns the body stream, or null on an error
	 * status or when any exception is caught. The response is not closed here, because its body
	 * stream stays open for reading frames.
	 */
	private InputStream fetchUrlInput() {
		InputStream inputStream = null;

		try {

			// An empty string with the JSON media type, so the server gets a POST with zero-length
			// content.
			RequestBody body = RequestBody.create(JSON, "");
			Request request = new Request.Builder().url(mUrl)
					.post(body)
					.build();
			
			// A synchronous OkHttp call: it blocks this thread until the response headers arrive
			// or an error is thrown.
			Response response = client.newCall(request).execute();
			
			// An error status has no stream: its body is closed and null returned.
			if (!response.isSuccessful()) {
				response.close();
				return null;
			}
			inputStream = response.body().byteStream();
			
		} catch (MalformedURLException ex) {
			// Each catch only logs and leaves inputStream null, which sends run() to the "No
			// Input" branch.
			Log.e(TAG, String.format("Url %s is a malformed url, error: %s", 
					this.mUrl, ex.getMessage()));
		} catch (IOException ex) {
			if (null != this.mUrlConnection) {
				this.mUrlConnection.disconnect();
				this.mUrlConnection = null;
			}
			Log.e(TAG, String.format("Connect http server failed: %s", ex.getMessage()));
		} catch (Exception ex) {
			if (null != this.mUrlConnection) {
				this.mUrlConnection.disconnect();
				this.mUrlConnection = null;
			}
			Log.e(TAG, String.format("Exception occurs: %s", ex.getMessage()));
		}
		return inputStream;
		
}

	public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * One static client for every instance, so all streams share its connection pool.
	 */
	static OkHttpClient client = new OkHttpClient();
	
	/**
	 * While true, the run loop spins without reading frames, so the stream is not consumed until
	 * unLockPlay.
	 */
	public volatile boolean lock_work = false;
	
	public void lockPlay(){
		this.lock_work = true;
	}
	
	public void unLockPlay(){
		this.lock_work = false;
	}

	/**
	 * Only clears the flag; the loop exits after its current frame and releases resources itself.
	 */
	public void stopPlay() {
		this.mIsPlaying = false;
	}
	
	/**
	 * Each step is guarded by a null check and the field is nulled after use, so calling it twice
	 * does no further work.
	 */
	private void releaseResource() {
		if (null != this.mMjpegInputStream) {
			try {
				this.mMjpegInputStream.close();
				this.mMjpegInputStream.recycle();
				this.mMjpegInputStream = null;
			} catch (IOException | NullPointerException e) {
			}
		}
		
		if (null != this.mUrlConnection) {
			this.mUrlConnection.disconnect();
			this.mUrlConnection = null;
		}
	}
	
	/**
	 * Also clears the context, so a later run() on this object returns early. A running thread
	 * releases its stream itself when its loop ends.
	 */
	public void recycle() {
		this.mIsPlaying = false;
		this.mSurfaceHolder.removeCallback(this);
		// Releasing only when the thread is not alive avoids closing the frame stream while the
		// loop is still reading from it.
		if (!isAlive()) {
			this.releaseResource();
			this.mPaint = null;
		}
		this.mContext = null;
		this.mSurfaceView = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Uses the view's own size rather than the width and height arguments; after recycle the
		// view is null and no update is made.
		if (null != this.mSurfaceView) {
			this.mSurfaceViewWidth = this.mSurfaceView.getWidth();
			this.mSurfaceViewHeight = this.mSurfaceView.getHeight();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}

}
