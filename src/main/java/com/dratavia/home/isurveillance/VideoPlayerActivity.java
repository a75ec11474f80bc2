/*
 * Plays recorded video from a surveillance server for the first camera panel handed over in the
 * launching intent, and shows that camera's live view beside it. onResume starts the live view
 * and, on the first resume only, runs LoadRecordingsTask for the last 24 hours. The task asks
 * ApiHelper for the device list, then the file list, then one playback URL per file, all on a
 * background thread; showData then plays the first file through setVideo and fills the history
 * list. Tapping a row, picking a start/end time range, taking a snapshot or opening the
 * full-screen player all read shared fields set by that load: mVideoPath, ID, videoFileListVO,
 * returnVideoUrl and mMediaController. A connectivity receiver is registered in onResume and
 * unregistered in onPause, so the two calls must stay paired.
 */
package com.dratavia.home.isurveillance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dratavia.adapter.VideoPlayerAdapter;
import com.dratavia.helper.ApiHelper;
import com.dratavia.home.fragment.GroupsFragmentTop;
import com.dratavia.home.vo.VideoFileListVO;
import com.dratavia.home.vo.VideoListVO;
import com.dratavia.home.vo.VideopanelVO;
import com.dratavia.isurveillance.R;
import com.dratavia.mjpeg.MjpegPlayer;
import com.dratavia.util.ImageUtil;
import com.dratavia.util.NetworkUtil;
import com.dratavia.widget.MediaController;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.common.Util;
import com.pili.pldroid.player.widget.VideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Acts as its own completion, info, error and prepared listener for the player library's
 * VideoView; setVideo registers this object for all four.
 */
public class VideoPlayerActivity extends FragmentActivity implements IMediaPlayer.OnCompletionListener, IMediaPlayer.OnInfoListener
        , IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener {

    private FragmentManager fm = null;
    private SurfaceView liveVideo;

     /**
      * Live-view player, made anew on each resume that has network and the stream is not RTMP, and
      * recycled in onPause.
      */
     private MjpegPlayer player;
    /**
     * Camera panel list from the launching intent; every request and the live URL read only entry
     * 0, so the intent must carry at least one element.
     */
    private ArrayList<VideopanelVO> vidoepanelList = new ArrayList<VideopanelVO>();
    /**
     * File id of the recording now playing, used only to build the snapshot preview URL; showData
     * and a list-row tap set it.
     */
    private String ID = null;
    private TextView videoTopTextView;
    private VideoView mVideoView;
    private static final String TAG = "VideoPlayerActivity";
    /**
     * Playback position saved in onPause and sought back to in onResume for non-live video; 0
     * means nothing to restore.
     */
    private long mLastPosition = 0;
    private boolean mIsLiveStream = false;
    /**
     * Reads 3000 even though REQ_DELAY_MILLS is declared further down, because it is a
     * compile-time constant; onPrepared and onResume reset it to that value.
     */
    private int mReqDelayMills = REQ_DELAY_MILLS;
    /**
     * Set by onCompletion and read in onError; nothing shown sets it back to false.
     */
    private boolean mIsCompleted = false;
    private Activity activity = this;
    private View mBufferingIndicator;
    /**
     * Static, so the path of the current recording is shared by every instance of this activity;
     * the expand button passes it to the full-screen player.
     */
    private static String mVideoPath;
    /**
     * Starting delay in milliseconds before a reconnect attempt.
     */
    private static final int REQ_DELAY_MILLS = 3000;
    private Runnable mVideoReconnect;
    /**
     * Null until setVideo has run once, so a non-null value means a recording has been loaded; the
     * expand and snapshot handlers test it.
     */
    private MediaController mMediaController;
    /**
     * Start and end of the searched range as typed into the panel; both stay null for the first
     * load, which makes getDateTime fall back to the last 24 hours.
     */
    private String start_Time = null;
    private String end_Time = null;
    /**
     * Holds the range built by getDateTime: index 0 is the end time, index 1 the start time.
     */
    private List<String> timeList;
    /**
     * Makes onResume start the default load only once per instance, so coming back from the
     * full-screen player does not reload the list.
     */
    private Boolean first  = true;
    private List<VideoListVO> videoList;
    /**
     * Recording files for the matched device; index i corresponds to returnVideoUrl index i, since
     * both are filled in the same order.
     */
    private List<VideoFileListVO> videoFileListVO;
    private GroupsFragmentTop videoTop;
    /**
     * Playback URLs, one per file, with backslashes removed; surrounding quotes are stripped only
     * when a URL is used.
     */
    private List<String> returnVideoUrl;
    private EditText start_time;
    private EditText end_time;
    private TextView cancle;
    private TextView enter;
    /**
     * Most recent recording load; a new task is made for each search because an AsyncTask can run
     * only once.
     */
    protected LoadRecordingsTask task;
    private TextView real_time;
    private View blackview;
    /**
     * Per instance, so the toggle state always matches this screen's freshly inflated views.
     */
    private Boolean Visible = false;
    /**
     * Static, so whether the time-range panel is open is shared by every instance of this activity
     * and outlives one instance.
     */
    private static Boolean selectTime_visible = false;
    private ListView HistoryListView;
    private VideoPlayerAdapter viewAdapter;
    private ImageView playback;
    private TextView cameraStopText;
    private ImageView history_search;
    private ImageView pip;
    private ImageView expand;
    private ImageView takepicture;
    private RelativeLayout select_time;
    private View view;
    private View transparentView;
    private SharedPreferences settings;
    /**
     * Last network or warning dialog shown; kept so a new one can dismiss it first and only one
     * stays on screen.
     */
    AlertDialog mAlertDlg;

    /**
     * Snapshot progress dialog, shown by the camera button and dismissed by handler when the
     * background thread reports back.
     */
    ProgressDialog PDialog;

    /**
     * Reads the saved language choice from the "language_Sequence" preferences, giving 0 when
     * nothing was saved, which switchLanguage maps to the device locale.
     */
    private int getLanguage() {
        settings = getSharedPreferences("language_Sequence", MODE_PRIVATE);
        return settings.getInt("language_Sequence", 0);
    }

    // change language
    protected void switchLanguage(int which) {
        // Maps the choice to a locale: 0 device default, 1 Traditional Chinese, 2 Simplified
        // Chinese, any other value English.
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();

        Log.e("which", "KKKKKKKK" + which);
        // change language
        if (which == 0) {
            config.locale = Locale.getDefault();
        } else if (which == 1) {
            config.locale = Locale.TRADITIONAL_CHINESE;
        } else if (which == 2) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        } else {
            config.locale = Locale.ENGLISH;
        }
        // Updates the shared resources in place; strings already read into views keep their old
        // text, so only strings read afterwards use the new locale.
        resources.updateConfiguration(config, dm);
    }

    /**
     * Order matters: setContentView must come before init, which looks up views, and init before
     * setOnClickAction, which attaches listeners to them. The language is switched last, so the
     * title text set in init keeps the earlier locale.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while watching; the network receiver and onPause clear or restore
        // this flag.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.player);
        FullScreencall();
        //INIT METHOD
        init();
        //SET_ONCLICK_METHOD
        setOnClickAction();
        //SET_LANGUAGE
        switchLanguage(getLanguage());
    }

    /**
     * network broadcast
     */
    BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on each connectivity change while registered, between onResume and onPause.
            int state = NetworkUtil.getConnectionStatus(context);
            if (state == 1 || state == 2)//Wifi and 3G
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else {
                // Any other state counts as offline: a dialog is shown and the screen may turn
                // off.
                showNetworkDialog();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    };


    private void showNetworkDialog() {
        // Dismisses any earlier dialog first so repeated network changes do not stack alerts.
        if (mAlertDlg != null && mAlertDlg.isShowing()) {
            mAlertDlg.dismiss();
        }
        AlertDialog.Builder altdlgbldr = new AlertDialog.Builder(activity);
        altdlgbldr.setTitle(getResources().getString(R.string.alert));
        altdlgbldr.setMessage(getResources().getString(R.string.open_network));
        altdlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mAlertDlg = altdlgbldr.show();

    }

    /**
     * Same single-dialog pattern as showNetworkDialog, but with the caller's message; onError uses
     * it to show error codes.
     */
    private void showWarningDialog(String msg) {
        if (mAlertDlg != null && mAlertDlg.isShowing()) {
            mAlertDlg.dismiss();
        }
        AlertDialog.Builder altdlgbldr = new AlertDialog.Builder(activity);
        altdlgbldr.setTitle(getResources().getString(R.string.alert));
        altdlgbldr.setMessage(msg);
        altdlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mAlertDlg = altdlgbldr.show();

    }

    /**
     * Hides the navigation bar; from API 19 sticky immersive mode keeps it hidden after a swipe
     * shows it for a moment, while API 12 to 18 only hide it and API 11 and lower are left
     * unchanged.
     */
    public void FullScreencall() {
        // For API 12 to 18 only the hide flag is set, so the bar comes back on the first touch.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
            // for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Starts the MJPEG live view unless the stream is RTMP
     */
    private void runLoadingDataThread(String cctvUrl) {

        // A URL shorter than "rtmp" is simply not an RTMP one.
        if (cctvUrl.startsWith("rtmp")) {
            // For RTMP no live player is started; the message view is shown in its place.
            cameraStopText.setVisibility(View.VISIBLE);
        } else {
            //setVisibility
            cameraStopText.setVisibility(View.GONE);
            // Draws the MJPEG stream onto the liveVideo surface; onPause recycles this instance
            // and the next onResume builds a new one.
            player = new MjpegPlayer(this, liveVideo, cctvUrl);
            player.play();
        }

    }

    /**
     * Looks up every view used later; it must run before setOnClickAction and before any load, or
     * the listeners and showData would hit null views.
     */
    private void init() {
        // Throws if the intent has no extras; the panel list is required to start this screen.
        vidoepanelList = (ArrayList<VideopanelVO>) getIntent().getExtras().getSerializable("vidoepanelList");
        //initialize Fragement
        fm = getSupportFragmentManager();
        //initialize View
        videoTop = (GroupsFragmentTop) fm.findFragmentById(R.id.videoTop);
        // The top fragment's views are found through its activity, which is this one, so these
        // lookups search this screen's layout.
        playback = (ImageView) videoTop.getActivity().findViewById(R.id.playback);
        playback.setVisibility(View.INVISIBLE);
        videoTopTextView = (TextView) videoTop.getActivity().findViewById(R.id.toptextView);
        videoTopTextView.setText(getString(R.string.history));
        blackview = findViewById(R.id.blackview);
        history_search = (ImageView) findViewById(R.id.history_search);
        pip = (ImageView) findViewById(R.id.pip);
        expand = (ImageView) findViewById(R.id.expand);
        takepicture = (ImageView) findViewById(R.id.takepicture);
        select_time = (RelativeLayout) findViewById(R.id.select_time);
        start_time = (EditText) findViewById(R.id.start_time);
        end_time = (EditText) findViewById(R.id.end_time);
        transparentView = findViewById(R.id.transparentView);
        cancle = (TextView) findViewById(R.id.cancle);
        enter = (TextView) findViewById(R.id.enter);
        real_time = (TextView) findViewById(R.id.real_time);
        HistoryListView = (ListView) findViewById(R.id.HistoryListView);
        cameraStopText = (TextView) findViewById(R.id.View1);
        liveVideo = (SurfaceView) findViewById(R.id.liveVideo);
    }

    /**
     * Attaches every click handler; most of them check connectivity first and show the network
     * alert instead of acting when offline.
     */
    private void setOnClickAction() {
        //make to full screen
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.getConnectivityStatus(activity) == false) {
                    AlertDialog.Builder altdlgbldr = new AlertDialog.Builder(activity);
                    altdlgbldr.setTitle(getResources().getString(R.string.alert));
                    altdlgbldr.setMessage(getResources().getString(R.string.open_network));
                    altdlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    altdlgbldr.show();
                } else {
                    // Opens the full-screen player only once a recording has been set up, since
                    // mVideoPath is empty before that.
                    if (mMediaController != null) {
                        Intent it = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("mVideoPath", mVideoPath);
                        it.putExtras(bundle);
                        it.setClass(VideoPlayerActivity.this, AllScreenVideoPlayer.class);
                        startActivity(it);
                    }

                }
            }
        });

        //history search video end time
        history_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.getConnectivityStatus(activity) == false) {
                    AlertDialog.Builder altdlgbldr = new AlertDialog.Builder(activity);
                    altdlgbldr.setTitle(getResources().getString(R.string.alert));
                    altdlgbldr.setMessage(getResources().getString(R.string.open_network));
                    altdlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    altdlgbldr.show();
                } else {
                    // Toggles the time-range panel; closing it also clears both time fields so a
                    // half-filled range is not kept.
                    if (selectTime_visible) {
                        transparentView.setVisibility(View.INVISIBLE);
                        select_time.setVisibility(View.INVISIBLE);
                        selectTime_visible = false;
                        start_time.setText("");
                        end_time.setText("");
                    } else {
                        transparentView.setVisibility(View.VISIBLE);
                        select_time.setVisibility(View.VISIBLE);
                        selectTime_visible = true;
                    }
                }
            }
        });

        //real time video
        pip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the live-view label for a black cover and back; Visible starts false, so
                // the first tap covers the live view.
                if (Visible) {
                    real_time.setVisibility(View.VISIBLE);
                    blackview.setVisibility(View.INVISIBLE);
                    Visible = false;
                } else {
                    real_time.setVisibility(View.INVISIBLE);
                    blackview.setVisibility(View.VISIBLE);
                    Visible = true;
                }
            }
        });

        //take picture
        takepicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.getConnectivityStatus(activity) == false) {
                    AlertDialog.Builder altdlgbldr = new AlertDialog.Builder(activity);
                    altdlgbldr.setTitle(getResources().getString(R.string.alert));
                    altdlgbldr.setMessage(getResources().getString(R.string.open_network));
                    altdlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    altdlgbldr.show();
                } else {
                    // Not cancelable by touch, but the key listener below lets Back close it; the
                    // snapshot thread still reports to handler afterwards.
                    PDialog = ProgressDialog.show(VideoPlayerActivity.this, getResources().getString(R.string.please_wait),
                            getResources().getString(R.string.loading),
                            true);
                    PDialog.setCancelable(false);
                    PDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface arg0, int keyCode,
                                             KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (PDialog != null && PDialog.isShowing()) {
                                    PDialog.dismiss();
                                }
                            }
                            return false;

                        }
                    });

                    // The preview image is fetched over the network, so the work runs off the UI
                    // thread and hands its result to handler: what 1 for saved, 0 for failure.
                    new Thread() {
                        public void run() {
                            if (mMediaController == null) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                handler.sendMessage(msg);
                            } else {
                                //60:00
                                String GetTime = mMediaController.getTime();
                                // The controller time is read as minutes and seconds, e.g. "02:15"
                                // gives 2 * 60 + 15 = 135 seconds into the recording.
                                String[] token = GetTime.split(":");
                                int time = Integer.parseInt(token[0]) * 60 + Integer.parseInt(token[1]);
                                // Asks the server for a preview frame of the current file (ID) at
                                // that second, with host and server id taken from the first panel.
                                Bitmap tempBitmap = ImageUtil.getLoadBitmap("http://" + vidoepanelList.get(0).getSeverUrl() + "/svc-bin/relay/file/preview.do?" + "server=" + vidoepanelList.get(0).getServerid() + "&id=" + ID + "&second=" + time);
                                // Success needs both a downloaded bitmap and a completed save; a
                                // null bitmap skips the save and reports failure.
                                if (tempBitmap != null && saveBitmap(tempBitmap)) {
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    handler.sendMessage(msg);

                                } else {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    }.start();
                }

            }
        });

        //click history video set to play
        HistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (NetworkUtil.getConnectivityStatus(activity) == false) {
                    AlertDialog.Builder altdlgbldr = new AlertDialog.Builder(activity);
                    altdlgbldr.setTitle(getResources().getString(R.string.alert));
                    altdlgbldr.setMessage(getResources().getString(R.string.open_network));
                    altdlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    altdlgbldr.show();
                } else {
                    // Highlights the tapped row; notifyDataSetInvalidated makes the list redraw
                    // all rows with the new selection.
                    viewAdapter.setSelectItem(position);
                    viewAdapter.notifyDataSetInvalidated();
                    // Row positions line up with returnVideoUrl because both lists come from the
                    // same load in the same order; quotes around the URL are removed before
                    // playing.
                    mVideoPath = returnVideoUrl.get(position).replace("\"", "");
                    setVideo();
                    // ID is updated after playback starts; snapshots read it, so it must match the
                    // row just chosen.
                    ID = videoFileListVO.get(position).getID();
                }
            }
        });

        //choose video  date and time
        start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TYPE_NULL keeps the soft keyboard from opening, so the value can only come from
                // the date and time dialogs.
                start_time.setInputType(InputType.TYPE_NULL);
                chooseStartDate();
            }
        });

        //choose video  date and time
        end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                end_time.setInputType(InputType.TYPE_NULL);
                chooseEndDate();
            }
        });

        //cancle button to escape date and time
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transparentView.setVisibility(View.INVISIBLE);
                select_time.setVisibility(View.INVISIBLE);
                selectTime_visible = false;
                start_time.setText("");
                end_time.setText("");
            }
        });

        //do video search button
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty; otherwise a toast asks for the date and time.
                if (start_time.getText() != null && end_time.getText() != null && !start_time.getText().toString().isEmpty() && !end_time.getText().toString().isEmpty()) {
                    start_Time = start_time.getText().toString();
                    end_Time = end_time.getText().toString();
                    try {
                        // compare is strict, so equal start and end times are rejected just like
                        // an end before the start.
                        if (compare(start_Time, end_Time)) {
                            if (NetworkUtil.getConnectivityStatus(activity) == false) {
                                AlertDialog.Builder altdlgbldr = new AlertDialog.Builder(activity);
                                altdlgbldr.setTitle(getResources().getString(R.string.alert));
                                altdlgbldr.setMessage(getResources().getString(R.string.open_network));
                                altdlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                altdlgbldr.show();
                            } else {
                                task = new LoadRecordingsTask();
                                task.execute(start_Time, end_Time);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.datejudge), Toast.LENGTH_SHORT).show();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.date_time_not_input), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Rebuilds the controller and player settings for mVideoPath every time a recording is chosen;
     * the buffering indicator stays visible until onPrepared, onCompletion or a buffering-end
     * event hides it.
     */
    private void setVideo() {
        mBufferingIndicator = findViewById(R.id.buffering_indicator);
        boolean useFastForward = true;
        boolean disableProgressBar = false;
        Log.i(TAG, "mVideoPath:" + mVideoPath);
        // Live URLs get no progress bar and no fast-forward, since there is no fixed length to
        // seek in.
        mIsLiveStream = Util.isLiveStreaming(mVideoPath);
        if (mIsLiveStream) {
            disableProgressBar = true;
            useFastForward = false;
        }
        // A new controller is made on each call and attached to the same VideoView, replacing the
        // previous one.
        mMediaController = new MediaController(this, useFastForward, disableProgressBar);
        mMediaController.setSize(1);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mMediaController.setMediaPlayer(mVideoView);
        mVideoView.setMediaController(mMediaController);
        AVOptions options = new AVOptions();
        // Requests the hardware decoder; the options below apply only to live streams.
        options.setInteger("mediacodec", 1);
        Log.i(TAG, "mIsLiveStream:" + mIsLiveStream);
        // live event settting
        if (mIsLiveStream) {
            options.setInteger("rtmp_buffer", 1000);            /* rtmp buffer */

            options.setInteger("get-av-frame-timeout", 3000);    /* rtsp timeout */
            options.setString("fflags", "nobuffer");    /* rtsp low delay */
            options.setInteger("live-streaming", 1);
        }
        // Options must be set before the path, since setVideoPath starts loading with whatever
        // options are set at that point.
        mVideoView.setAVOptions(options);
        mVideoView.setVideoPath(mVideoPath);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnInfoListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.requestFocus();
        // Shown here, after the path is set, so the user sees loading until the player reports it
        // is prepared.
        mBufferingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        Log.d(TAG, "onCompletion");
        mIsCompleted = true;
        mBufferingIndicator.setVisibility(View.GONE);
    }

    /**
     * Only errors with what -10000 are handled; the extra code picks the reaction, either hiding
     * the indicator or showing a dialog that contains the code.
     */
    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onError what=" + what + ", extra=" + extra);
        if (what == -10000) {
            // These two codes only hide the buffering indicator; no dialog is shown.
            if (extra == -2 || extra == -541478725) {
                hideBufferIndicator();
            } else {
                if (mIsCompleted && extra == -541478725) {
                    Log.d(TAG, "mVideoView reconnect!!!");
                    mVideoView.removeCallbacks(mVideoReconnect);
                    mVideoReconnect = new Runnable() {
                        @Override
                        public void run() {
                            mVideoView.setVideoPath(mVideoPath);
                        }
                    };
                    mVideoView.postDelayed(mVideoReconnect, mReqDelayMills);
                    mReqDelayMills += 200;
                } else if (extra == -875574520) {
                    hideBufferIndicator();
                    showWarningDialog("Error, code: " + extra);
                } else if (extra == -5) {
                    hideBufferIndicator();
                    showWarningDialog("Error, code: " + extra);
                } else if (extra == -110) {
                    hideBufferIndicator();
                    showWarningDialog("Connection Timeout, code: " + extra);
                }
            }
        }
        // Returning true marks every error as handled by this listener, whether or not a branch
        // above matched.
        return true;
    }

    private void hideBufferIndicator() {
        if (mBufferingIndicator != null) {
            mBufferingIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onInfo what=" + what + ", extra=" + extra);
        // Shows the indicator while the player buffers and hides it when buffering ends; all other
        // info events are only logged.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            Log.i(TAG, "onInfo: (MEDIA_INFO_BUFFERING_START)");
            if (mBufferingIndicator != null) {
                mBufferingIndicator.setVisibility(View.VISIBLE);
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            Log.i(TAG, "onInfo: (MEDIA_INFO_BUFFERING_END)");
            if (mBufferingIndicator != null) {
                mBufferingIndicator.setVisibility(View.GONE);
            }
        }
        return true;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        Log.d(TAG, "onPrepared");
        mBufferingIndicator.setVisibility(View.GONE);
        // A successful prepare resets the reconnect delay to its starting 3000 ms.
        mReqDelayMills = REQ_DELAY_MILLS;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the saved language again on each resume, in case it was changed on another
        // screen.
        switchLanguage(getLanguage());
        // Paired with unregisterReceiver in onPause; registering twice without that call would
        // leave two registrations.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (NetworkUtil.getConnectivityStatus(activity) == false) {
            showNetworkDialog();
        } else {
            // The first load passes null times, which getDateTime turns into the last 24 hours up
            // to now.
            if (first) {
                task = new LoadRecordingsTask();
                task.execute(start_Time, end_Time);
                first = false;
            }
            mReqDelayMills = REQ_DELAY_MILLS;
            // Restores the position saved in onPause, but only for recordings; a live stream has
            // nothing to seek back to.
            if (mVideoView != null && !mIsLiveStream && mLastPosition != 0) {
                mVideoView.seekTo(mLastPosition);
            }

            // The live view restarts on every resume because onPause recycles the previous player;
            // the query string is appended to the first panel's streamer URL.
            runLoadingDataThread(vidoepanelList.get(0).getStreamerurl() + "?resolutIon=CIF_352X240");
        }
    }

    @Override
    public void onPause() {
        // Saves the position before pausing so onResume can seek back to it.
        if (mVideoView != null) {
            mLastPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
        // onResume starts a new live player each time, so this one is recycled here, leaving the
        // view's layout changes too.
        if (player != null) {
            try {
                player.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
        // Unregisters the receiver registered in onResume; the screen-on flag is cleared so the
        // device may sleep while this screen is in the background.
        unregisterReceiver(networkChangeReceiver);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Builds the two-item range list used by the file query, with index 0 the end and index 1 the
     * start, in the server's "date+time" form; it also replaces the timeList field.
     */
    public List<String> getDateTime(String starttime,String endtime)
    {
        // Only starttime is tested; a non-null start with a null endtime would fail at the replace
        // below, which the search button prevents by requiring both fields.
        if(starttime==null)
        {
            timeList = new ArrayList<String>();
            // Format and parse use the same "+" pattern, so the text round-trips and milliseconds
            // are dropped.
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            // get now time
            Date date = new Date();
            String strDate = sdFormat.format(date);
            timeList.add(strDate);
            //calculate before time

            Date dt = null;
            // get calendar class
            Calendar calendar = Calendar.getInstance();
            // set date and time
            try {
                dt = sdFormat.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            calendar.setTime(dt);
            // Steps back 24 hours from now, e.g. a "now" of 08:30:00 gives 08:30:00 of the day
            // before as the start.
            calendar.add(Calendar.HOUR,-24);
            Date tdt=calendar.getTime();

            String time= sdFormat.format(tdt);
            timeList.add(time);
        }
        else
        {
            // A typed value "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd+HH:mm:ss"; the end goes in
            // first to match the order of the default branch.
            timeList = new ArrayList<String>();
            String time = starttime.replace(" ","+");// 替换与空格
            String time2 = endtime.replace(" ","+");// 替换与空格
            Log.e("time","time:"+time);
            Log.e("time2","time2:"+time2);
            timeList.add(time2);
            timeList.add(time);
        }
        return timeList;
    }

    /**
     * Loads recordings for the first panel's device: it shows a blocking dialog, runs the three
     * server calls off the UI thread, then shows the result and closes the time panel.
     */
    private class LoadRecordingsTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog PDialog;
        public boolean userlogin;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog stays up until onPostExecute; Back closes it and finishes the whole
            // activity rather than just cancelling the load.
            PDialog = ProgressDialog.show(VideoPlayerActivity.this, getResources().getString(R.string.please_wait),
                    getResources().getString(R.string.loading),
                    true);
            PDialog.setCancelable(false);
            PDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (PDialog != null && PDialog.isShowing()) {
                            PDialog.dismiss();
                        }
                        // Finishing here ends the screen, but the running background work is not
                        // cancelled.
                        finish();
                    }
                    return false;

                }
            });
        }

        @Override
        protected Boolean doInBackground(String... variable) {
            // A failed or unmatched load leaves no list, so showData shows no rows of an earlier one.
            videoFileListVO = null;
            try {
                // The device list comes back as JSON; a network or parse failure throws and lands
                // in the catch below, which leaves no list.
                String returnVideoList = ApiHelper.VideoList(vidoepanelList.get(0).getSeverUrl(), vidoepanelList.get(0).getServerid(), vidoepanelList.get(0).getCookieSID());
                Gson gson = new Gson();
                Type type = new TypeToken<List<VideoListVO>>() {
                }.getType();
                // If Gson yields null, the loop below throws and the catch clears the file list.
                videoList = gson.fromJson(returnVideoList, type);
                // only the first device matching the panel is loaded
                for (VideoListVO videoListVO : videoList) {
                    if (vidoepanelList.get(0).getDeviceID().equals(videoListVO.getDeviceID())) {
                        Log.e("DeviceID()", "DeviceID:" + vidoepanelList.get(0).getDeviceID());
                        Log.e("DeviceID()", "DeviceID:" + videoListVO.getDeviceID());
                        Log.e("Serverid()", "Serverid():" + vidoepanelList.get(0).getServerid());
                        Log.e("Serverid()", "Id():" + videoListVO.getID());
                        // variable[0] is the start and variable[1] the end, both null on the first
                        // load.
                        timeList = getDateTime(variable[0], variable[1]);
                        // Queries files between timeList index 1 (start) and index 0 (end) for the
                        // matched device's id.
                        String returnVideoFileList = ApiHelper.VideoFileList(vidoepanelList.get(0).getSeverUrl(), vidoepanelList.get(0).getServerid(), videoListVO.getID(), timeList.get(1), timeList.get(0), vidoepanelList.get(0).getCookieSID());
                        Type type2 = new TypeToken<List<VideoFileListVO>>() {
                        }.getType();
                        videoFileListVO = gson.fromJson(returnVideoFileList, type2);
                        Log.e("videoFileListVO", "videoFileListVO.size():" + videoFileListVO.size());
                        if (videoFileListVO.size() != 0) {
                            returnVideoUrl = new ArrayList<String>();
                            for (VideoFileListVO videoFileList : videoFileListVO) {
                                // One extra request per file for its playback URL; backslashes and
                                // outer spaces are removed here, and quotes later in showData or
                                // the row tap.
                                returnVideoUrl.add(ApiHelper.GetVideoUrl(vidoepanelList.get(0).getSeverUrl(), vidoepanelList.get(0).getServerid(), videoFileList.getID(), vidoepanelList.get(0).getCookieSID()).replace("\\", "").trim());
                            }
                            for (int i = 0; i < returnVideoUrl.size(); i++) {
                                Log.e("returnVideoUrl", "returnVideoUrl:" + returnVideoUrl.get(i));
                            }
                        }
                        break;
                    }

                }
            } catch (Exception e) {
                // Any failure along the way leaves the list null, so showData reports no history
                // instead of showing a partial list.
                e.printStackTrace();
                videoFileListVO = null;
            }
            // Always returns true, so onPostExecute always dismisses the dialog and calls
            // showData, even after a failure.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean set) {
            super.onPostExecute(userlogin);
            // Runs on the UI thread after the load; it also closes and clears the time panel,
            // whatever the search returned.
            if (set) {
                if (PDialog != null && PDialog.isShowing()) {
                    PDialog.dismiss();
                }
                showData();
                transparentView.setVisibility(View.INVISIBLE);
                select_time.setVisibility(View.INVISIBLE);
                selectTime_visible = false;
                start_time.setText("");
                end_time.setText("");
            }
        }
    }

    /**
     * Fills the history list from the last load and starts playing its first file when there is
     * one.
     */
    private void showData() {
        Log.e("videoFileListVO", "videoFileListVO:" + videoFileListVO);
         if(videoFileListVO!=null && !videoFileListVO.isEmpty())
        {
            // Assumes returnVideoUrl was rebuilt in the same load, which doInBackground does
            // whenever the file list is non-empty.
            Log.e("returnVideoUrl.get(0)","returnVideoUrl.get(0):"+returnVideoUrl.get(0));
            ID = videoFileListVO.get(0).getID();
            mVideoPath = returnVideoUrl.get(0).replace("\"","");
            setVideo();
            viewAdapter = new VideoPlayerAdapter(VideoPlayerActivity.this, (ArrayList<VideoFileListVO>) videoFileListVO);
            HistoryListView.setAdapter(viewAdapter);
            viewAdapter.notifyDataSetChanged();
        }
         else
        {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_history),Toast.LENGTH_SHORT).show();
            // An adapter is still set for an empty or null list, so rows of an earlier load are
            // replaced.
            viewAdapter = new VideoPlayerAdapter(VideoPlayerActivity.this, (ArrayList<VideoFileListVO>) videoFileListVO);
            HistoryListView.setAdapter(viewAdapter);
            viewAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Starts the two-step picker for the start time: date here, then chooseStartTime for the hour
     * and minute.
     */
    private void chooseStartDate() {
        View view = View.inflate(getApplicationContext(), R.layout.date_picker, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        datePicker.init(year, month, day, null);
        // The limit is one second past now, so today is the last day that can be picked.
        datePicker.setMaxDate(System.currentTimeMillis() + 1000);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("請選擇時間");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int arrive_year = datePicker.getYear();
                int arrive_month = datePicker.getMonth();
                int arrive_day = datePicker.getDayOfMonth();
                chooseStartTime(arrive_year, arrive_month, arrive_day);
            }
        });
        builder.show();
    }

    private void chooseEndDate() {
        View view = View.inflate(getApplicationContext(), R.layout.date_picker, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        datePicker.init(year, month, day, null);
        datePicker.setMaxDate(System.currentTimeMillis() + 1000);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("請選擇時間");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int arrive_year = datePicker.getYear();
                int arrive_month = datePicker.getMonth();
                int arrive_day = datePicker.getDayOfMonth();
                chooseEndTime(arrive_year, arrive_month, arrive_day);
            }
        });
        builder.show();
    }

    /**
     * The chosen date is carried into the listener; the values become "yyyy-MM-dd HH:mm:ss", the
     * form compare parses, and go into the start field.
     */
    private void chooseStartTime(int arrive_year, int arrive_month, int arrive_day) {
        View view = View.inflate(getApplicationContext(), R.layout.time_picker, null);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("請選擇時間");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int arrive_hour = timePicker.getCurrentHour();
                int arrive_min = timePicker.getCurrentMinute();
                // Index 1 writes the start field; chooseEndTime passes 2 for the end field.
                setText(formatDate(arrive_year, arrive_month, arrive_day) + " " + formatTime(arrive_hour, arrive_min), 1);

            }
        });
        builder.show();
    }

    private void chooseEndTime(int arrive_year, int arrive_month, int arrive_day) {
        View view = View.inflate(getApplicationContext(), R.layout.time_picker, null);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("請選擇時間");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int arrive_hour = timePicker.getCurrentHour();
                int arrive_min = timePicker.getCurrentMinute();
                setText(formatDate(arrive_year, arrive_month, arrive_day) + " " + formatTime(arrive_hour, arrive_min), 2);

            }
        });
        builder.show();
    }

    /**
     * Any index other than 1 or 2 changes nothing.
     */
    private void setText(String Text, int i) {
        if (i == 1) {
            start_time.setTextSize(16);
            start_time.setText(Text);
        } else if (i == 2) {
            end_time.setTextSize(16);
            end_time.setText(Text);
        }
    }

    /**
     * Builds "yyyy-MM-dd" from the picker's values; the month is zero-based in both DatePicker and
     * Calendar, so month 0 and day 5 give "-01-05" after the year.
     */
    private static String formatDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Resetting to the epoch first keeps the current time of day from carrying over into the
        // date.
        cal.setTimeInMillis(0);
        cal.set(year, month, day);
        Date date = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * Gives "HH:mm:ss" with seconds always 00, e.g. hour 14 and minute 5 give "14:05:00".
     */
    private static String formatTime(int arrive_hour, int arrive_min) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, arrive_hour);
        calendar.set(Calendar.MINUTE, arrive_min);
        calendar.clear(Calendar.SECOND);
        //07:49:00
        Format formatter = new SimpleDateFormat("HH:mm:ss");
        return formatter.format(calendar.getTime());
    }

    /**
     * save image
     *
     * @param bitmap
     */
    public boolean saveBitmap(Bitmap bitmap) {
        // Saves into an app folder at the root of external storage, creating it if needed; the
        // result of mkdir is not checked, so a failure shows up as a failed write below.
        File appDir = new File(Environment.getExternalStorageDirectory(), "Isurveillance_1");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The current time in milliseconds names the file, so snapshots taken at different moments
        // get different names.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);

        // The stream is closed on every path; a failed write returns false, so the caller reports
        // the snapshot as failed.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                return false;
            }
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        //insert to gallery
        try {
            // A failure to add the picture to the gallery is only logged; the method still returns
            // true because the file itself was written.
            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        //refresh picture gallery（notify gallery to refresh）
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return true;
    }

    /**
     * Parses both values with the same space-separated pattern the pickers produce; returns true
     * only when the first is strictly earlier, and throws ParseException for text in any other
     * form.
     */
    public boolean compare(String time1, String time2) throws ParseException {
        //If end time before start time，should not to do request

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date a = sdf.parse(time1);
        Date b = sdf.parse(time2);
        if (a.before(b)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ends the screen directly; onPause still runs on the way out and releases the live player and
     * the receiver.
     */
    public void onBackPressed() {
        finish();
    }


    /**
     * Created on the main thread, so messages posted by the snapshot thread are handled on the UI
     * thread, where the dialog and toasts may be touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Dismisses the snapshot dialog first; what 0 means the snapshot failed, any other
            // value that it succeeded.
            PDialog.dismiss();
            if (msg.what == 0) {
                Toast.makeText(activity, getResources().getString(R.string.snapshot_failed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getResources().getString(R.string.snapshot_success), Toast.LENGTH_SHORT).show();
            }
        }
    };
}
