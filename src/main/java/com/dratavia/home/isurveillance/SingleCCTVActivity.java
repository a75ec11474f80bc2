/*
 * Shows one camera's MJPEG stream on a SurfaceView, using the first VideopanelVO in the launching
 * intent's "vidoepanelList" extra, and adds playback, snapshot and PTZ controls. init reads that
 * list and a saved quality suffix. If the network is up, it starts an MjpegPlayer on the stream
 * URL plus that suffix. onStop recycles the player, and onRestart calls init again to build a new
 * one. Snapshot clicks fetch and save an image on worker threads, which post 0 or 1 to handler;
 * handler dismisses the shared PDialog and shows a toast. A background PTZ permission check posts
 * to ptzhandler, which reveals the PTZ controls, and onSizeUpdate sizes the PTZ overlay once.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dratavia.helper.ApiHelper;
import com.dratavia.home.fragment.GroupsFragmentTop;
import com.dratavia.home.vo.CCTVQuilityVO;
import com.dratavia.home.vo.VideopanelVO;
import com.dratavia.isurveillance.R;
import com.dratavia.mjpeg.MjpegPlayer;
import com.dratavia.mjpeg.MjpegThread;
import com.dratavia.util.ImageUtil;
import com.dratavia.util.NetworkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements MjpegThread.BitmapSizeUpdate so that onSizeUpdate can match the PTZ overlay to the
 * video size.
 */
public class SingleCCTVActivity extends FragmentActivity implements MjpegThread.BitmapSizeUpdate {
    private SurfaceView Bigvideo;
    private ImageView playback, remind, screenshot;
    private LinearLayout zoomout,screenshot2;
    private TextView toptextView;
    private GroupsFragmentTop singlefragmenttop;
    private RelativeLayout relative2;
    private FragmentManager fm = null;
    private Intent intent;
    ProgressDialog PDialog;
    private MjpegPlayer player;
    /**
     * Starts as an empty object and is replaced only when readCCTVQuilityData finds stored JSON,
     * so getQuility may return null or empty; the URL building in init allows for both.
     */
    private CCTVQuilityVO cctvQuilityVO = new CCTVQuilityVO();
    private SharedPreferences settings;
    public int count=0;
    /**
     * Every method reads only element 0 of this list, so an empty list makes each get(0) throw.
     */
    private ArrayList<VideopanelVO> vidoepanelList = new ArrayList<VideopanelVO>();
    /**
     * Gives the anonymous listeners, receiver and handlers a Context without needing
     * SingleCCTVActivity.this.
     */
    private Activity activity = this;
    /**
     * Any status other than 1 or 2 shows the network dialog and lets the screen turn off again. A
     * result of 1 or 2 keeps the screen on while the stream plays.
     */
    BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = NetworkUtil.getConnectionStatus(context);
            if (status == 1 || status == 2) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else{
                showNetworkDialog();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

        }
    };
    /**
     * Also stores the preferences object in the settings field. With no saved value it returns 0,
     * which switchLanguage maps to the device default.
     */
    private int getLanguage() {
        settings = getSharedPreferences("language_Sequence", MODE_PRIVATE);
        return settings.getInt("language_Sequence", 0);
    }
    /**
     * The mapping is 0 for the device default, 1 for traditional Chinese and 2 for simplified
     * Chinese. Any other value, such as 3, 7 or -1, falls through to English.
     */
    protected void switchLanguage(int sequence){
        Resources resources = getResources();//获取资源对象
        Configuration config = resources.getConfiguration();//获取设置对象
        DisplayMetrics dm = resources.getDisplayMetrics();//获取屏幕参数：分辨率
        if(sequence==0){
			/* Language__KEY = 0 */
            config.locale = Locale.getDefault();
        }
        else if(sequence==1){
			/* Language__KEY = 1 */
            config.locale = Locale.TRADITIONAL_CHINESE;
        }
        else if(sequence==2){
			/* Language__KEY = 2 */
            config.locale = Locale.SIMPLIFIED_CHINESE;
        }
        else{
			/* Language__KEY = 3 */
            config.locale = Locale.ENGLISH;
        }
        // Changes the locale for this Resources object. Later getString calls, such as in the
        // dialogs and toasts, then use the chosen language.
        resources.updateConfiguration(config, dm);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init and initPTZ, because both look up views with
        // findViewById and would get null otherwise.
        setContentView(R.layout.single_cctv);
        intent = getIntent();
        // init must run before setOnClickAction, because it assigns playback and screenshot, which
        // the listeners are attached to. initPTZ's thread also reads the vidoepanelList that init
        // loads.
        init();
        setOnClickAction();
        initPTZ();
    }


    /**
     * Reads a JSON object stored under "cctvQuilitydata" in the preferences file of the same name.
     * A missing key gives the default "", which leaves the current cctvQuilityVO in place.
     */
    private void readCCTVQuilityData() {
        SharedPreferences pref=getSharedPreferences("cctvQuilitydata", MODE_PRIVATE);
        Gson gson= new Gson();
        //取出字符串形式的序列化
        String quilityJson=pref.getString("cctvQuilitydata", "");
        if(!quilityJson.equals(""))
        {
            //反序列化，转化为CCTVQuilityVO类
            Type listType = new TypeToken<CCTVQuilityVO>() {}.getType();
            cctvQuilityVO = gson.fromJson(quilityJson, listType);
        }
    }

    /**
     * set item 版面正下方button
     */
    private void setOnClickAction() {
        playback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the device is offline, only the dialog appears and the player activity is
                // not opened.
                if (!NetworkUtil.getConnectivityStatus(activity)) {
                    showNetworkDialog();
                }
                else{
                    Intent it = new Intent();
                    Bundle bundle = new Bundle();
                    // Forwards the same list under the same key it arrived with, so
                    // VideoPlayerActivity gets the same camera data.
                    bundle.putSerializable("vidoepanelList", vidoepanelList);
                    it.putExtras(bundle);
                    it.setClass(SingleCCTVActivity.this, VideoPlayerActivity.class);
                    startActivity(it);
                }
            }
        });
        //set screenshot
        screenshot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.getConnectivityStatus(activity)) {
                    showNetworkDialog();
                }
                else{
                    // The dialog is stored in the PDialog field because handler dismisses it after
                    // the worker thread finishes. The true argument makes it indeterminate.
                    PDialog = ProgressDialog.show(SingleCCTVActivity.this,
                            getResources().getString(R.string.please_wait),
                            getResources().getString(R.string.loading), true);
                    // Non-cancelable dialogs ignore the back key by default, so the key listener
                    // dismisses it by hand. Returning false leaves the key event unconsumed.
                    PDialog.setCancelable(false);
                    PDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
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
                    // The download and file write run on this thread, off the UI thread. The
                    // outcome reaches the UI only through handler: 0 for failure, 1 for success.
                    new Thread() {
                        public void run() {
                            // The snapshot URL is the stream URL plus "/Snapshot". The image is
                            // fetched once, and it counts as taken only when it is also saved.
                            Bitmap snapshot = ImageUtil.getLoadBitmap(vidoepanelList.get(0).getStreamerurl() +"/Snapshot");
                            // A null download short-circuits the check, so saveBitmap is skipped
                            // and message 0 is sent.
                            if (snapshot == null || !saveBitmap(snapshot)) {//将Bitmap保存图片到本地
                                Message msg = Message.obtain();
                                msg.what = 0;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 1;
                                handler.sendMessage(msg);
                            }
                        }
                    }.start();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        switchLanguage(getLanguage());
        // Registered here and removed in onPause, so network changes are handled only while the
        // activity is in the foreground.
        registerReceiver(networkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(networkChangeReceiver);
    }

    /**
     * if network don't open
     */
    private void showNetworkDialog() {

        // Each call builds and shows a new dialog. The OK listener is empty, so pressing it just
        // closes the dialog.
        AlertDialog.Builder altdlgbldr = new AlertDialog.Builder(activity);
        altdlgbldr.setTitle(getResources().getString(R.string.alert));
        altdlgbldr.setMessage(getResources().getString(R.string.open_network));
        altdlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        altdlgbldr.show();
    }

    /**
     * Turns on the root view's drawing cache and returns the cached bitmap of the whole window;
     * the cache stays enabled afterwards.
     */
    @SuppressWarnings("unused")
    public Bitmap takeScreenshot() {
        // findViewById(android.R.id.content)：會讀取全部的畫面
        View rootView = findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }

    /**
     * @Discribe save bitmap 图片
     */
    public boolean saveBitmap(Bitmap bitmap) {
        // mkdir creates one folder under the external storage root and its result is not checked.
        // If the folder is missing, the FileOutputStream below throws FileNotFoundException and
        // the method returns false.
        File appDir = new File(Environment.getExternalStorageDirectory(),
                "Isurveillance");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The name is the current time in milliseconds followed by ".jpg".
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        // A failed write returns false, so the caller reports the snapshot as failed.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG setting. The try-with-resources block closes the
            // stream on every path, including this early return.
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
        // By this point the JPEG is already on disk. A failed gallery insert is only logged and
        // does not change the true result.
        try {
            // The file is inserted into MediaStore once.
            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+file.getAbsoluteFile())));

        try {
            // Frees the bitmap's pixel memory, so the caller must not draw or save this bitmap
            // again. Any exception from recycling is ignored.
            bitmap.recycle();
        } catch (Exception e) {
        }
        return true;
    }


    private void showMSG(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Created during field initialisation on the main thread, so handleMessage runs on the UI
     * thread. Any what value other than 0 counts as success.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Update the UI
            PDialog.dismiss();
            if (msg.what == 0) {
                Toast.makeText(activity, getResources().getString(R.string.snapshot_failed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getResources().getString(R.string.snapshot_success), Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Override
    protected void onStop() {
        super.onStop();
        // The stream stops while the screen is hidden; onRestart's init starts a new one.
        try {
            // player is null if init never started playback, either because the device was offline
            // or because the stream URL was null or empty.
            if (player != null) {
                player.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-runs only init: it re-reads the intent list and the quality, then starts a new
        // player. The listeners set in onCreate stay attached, because the views are the same
        // objects.
        init();
    }

    /**
     * 離開singlecctv
     */
    @Override
    public void onBackPressed() {
        // Calls finish directly instead of the default back handling.
        finish();
    }

    /**
     * initail variable
     */
    private void init() {
        // This is an unchecked cast. The intent must carry extras with a non-empty list, because
        // get(0) follows right away.
        vidoepanelList = (ArrayList<VideopanelVO>) getIntent().getExtras()
                .getSerializable("vidoepanelList");
        toptextView = (TextView) findViewById(R.id.toptextView);
        playback = (ImageView) findViewById(R.id.playback);
        remind = (ImageView) findViewById(R.id.remind);
        toptextView.setText(vidoepanelList.get(0).getSubtitle());
        Bigvideo = (SurfaceView) findViewById(R.id.Bigvideo);
        screenshot = (ImageView) findViewById(R.id.screenshot);
        relative2 = (RelativeLayout) findViewById(R.id.relative2);
        // Reset on every init, so the playback icon shows and the remind icon stays hidden after
        // each restart.
        playback.setVisibility(View.VISIBLE);
        remind.setVisibility(View.INVISIBLE);
        readCCTVQuilityData();
        // Same dialog as showNetworkDialog, built inline. Because the else branch is skipped, no
        // player is created while offline.
        if (!NetworkUtil.getConnectivityStatus(activity)) { // if network don't open
            AlertDialog.Builder altdlgbldr = new AlertDialog.Builder(activity);
            altdlgbldr.setTitle(getResources().getString(R.string.alert));
            altdlgbldr.setMessage(getResources().getString(R.string.open_network));
            altdlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            altdlgbldr.show();
        }
        else { // network open
            if (vidoepanelList.get(0).getStreamerurl() != null
                    && !vidoepanelList.get(0).getStreamerurl().equals("")) {
                // Appends the quality suffix directly to the stream URL. For example, URL S with
                // quality Q plays SQ, while a null or empty quality plays just S.
                runLoadingDataThread(vidoepanelList.get(0).getStreamerurl()+(TextUtils.isEmpty(cctvQuilityVO.getQuility())?"":cctvQuilityVO.getQuility()));
            }
        }
    }

    private View mPTZBottomBtn;
    private LinearLayout mBottomBtn;
    private RelativeLayout mPTZLayout;
    private ImageView mPTZBtn;
    private LinearLayout zoomin;
    /**
     * All eight direction buttons and ptzBtn share mPTZListener. Each button's String tag is the
     * command passed to ApiHelper.doPTZCtrl.
     */
    private void initPTZ() {
        mPTZBtn = (ImageView) findViewById(R.id.ptzBtn);
        mPTZBottomBtn = findViewById(R.id.mPTZBotttomBtn);
        mBottomBtn = (LinearLayout) findViewById(R.id.bubttomBtn);
        mPTZLayout = (RelativeLayout) findViewById(R.id.ptzlayout);
        zoomin = (LinearLayout) findViewById(R.id.zoomin);
        zoomout = (LinearLayout) findViewById(R.id.zoomout);
        screenshot2 = (LinearLayout) findViewById(R.id.screenshot2);
        mPTZBtn.setOnClickListener(mPTZListener);
        findViewById(R.id.ptzCtl_L).setOnClickListener(mPTZListener);
        findViewById(R.id.ptzCtl_LT).setOnClickListener(mPTZListener);
        findViewById(R.id.ptzCtl_T).setOnClickListener(mPTZListener);
        findViewById(R.id.ptzCtl_RT).setOnClickListener(mPTZListener);
        findViewById(R.id.ptzCtl_R).setOnClickListener(mPTZListener);
        findViewById(R.id.ptzCtl_RB).setOnClickListener(mPTZListener);
        findViewById(R.id.ptzCtl_B).setOnClickListener(mPTZListener);
        findViewById(R.id.ptzCtl_LB).setOnClickListener(mPTZListener);
        // check whether ptz is available and show its controls
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean ptzIsOpen = ApiHelper.ptzIsOpen(
                            vidoepanelList.get(0).getSeverUrl(),
                            vidoepanelList.get(0).getServerid(),
                            vidoepanelList.get(0).getDeviceID(),
                            vidoepanelList.get(0).getCookieSID());
                    // what = 1 matches the only case that ptzhandler handles.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = ptzIsOpen;
                    ptzhandler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        //zoomIn
        zoomin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Zoom clicks send the clicked view's tag as the command, with the same server,
                // device, index and cookie arguments as the direction pad.
                VideopanelVO vv = vidoepanelList.get(0);
                ApiHelper.doPTZCtrl((String) v.getTag(), vv.getSeverUrl(),
                        vv.getServerid(), vv.getDeviceID(), vv.getIndex(),
                        vv.getCookieSID());
            }
        });
        //zoomOut
        zoomout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                VideopanelVO vv = vidoepanelList.get(0);
                ApiHelper.doPTZCtrl((String) v.getTag(), vv.getSeverUrl(),
                        vv.getServerid(), vv.getDeviceID(), vv.getIndex(),
                        vv.getCookieSID());
            }
        });
        // Repeats the screenshot flow for the PTZ panel's snapshot button, sharing PDialog and
        // handler with it.
        screenshot2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.getConnectivityStatus(activity)) {
                    showNetworkDialog();
                }
                else{
                    PDialog = ProgressDialog.show(SingleCCTVActivity.this,
                        getResources().getString(R.string.please_wait),
                        getResources().getString(R.string.loading), true);
                    PDialog.setCancelable(false);
                    PDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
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
                    new Thread() {
                    public void run() {
                        Bitmap snapshot = ImageUtil.getLoadBitmap(vidoepanelList.get(0).getStreamerurl() +"/Snapshot");
                        if (snapshot == null || !saveBitmap(snapshot)) {//将Bitmap保存图片到本地
                            Message msg = Message.obtain();
                            msg.what = 0;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = Message.obtain();
                            msg.what = 1;
                            handler.sendMessage(msg);
                        }
                    }
                    }.start();
                }
            }
        });
    }
    /**
     * Set once by the first onSizeUpdate and never cleared, so later size reports, including those
     * after a restart, do not resize the overlay.
     */
    private boolean mPTZUpdated = false;

    View.OnClickListener mPTZListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ptzBtn also uses this listener, but its id matches no case, so its clicks send no
            // command.
            switch (v.getId()) {
                case R.id.ptzCtl_LT:
                case R.id.ptzCtl_T:
                case R.id.ptzCtl_RT:
                case R.id.ptzCtl_LB:
                case R.id.ptzCtl_RB:
                case R.id.ptzCtl_L:
                case R.id.ptzCtl_R:
                case R.id.ptzCtl_B:
                    VideopanelVO vv = vidoepanelList.get(0);
                    ApiHelper.doPTZCtrl((String) v.getTag(),
                            vv.getSeverUrl(), vv.getServerid(),
                            vv.getDeviceID(), vv.getIndex(),
                            vv.getCookieSID());
                    break;
            }
        }
    };
    /**
     * Only ever makes controls visible: a false result, or a what other than 1, leaves every view
     * unchanged.
     */
    private Handler ptzhandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    boolean ptzIsOpen = (Boolean) msg.obj;
                    // 检查ptz权限
                    if (ptzIsOpen) {
                        mPTZBtn.setVisibility(View.VISIBLE);
                        mPTZBottomBtn.setVisibility(View.VISIBLE);
                        mBottomBtn.setVisibility(View.VISIBLE);
                        mPTZLayout.setVisibility(View.VISIBLE);
                        // With PTZ open, the plain screenshot icon is hidden while the PTZ layout
                        // is shown.
                        screenshot.setVisibility(View.INVISIBLE);
                    }
                    break;
                }

            }
        }
    };


    /**
     * @param streamerurl show video
     */
    private void runLoadingDataThread(String streamerurl) {
        // Replaces the player field, which onStop later recycles.
        player = new MjpegPlayer(this,Bigvideo,streamerurl);
        player.play();
    }

    @Override
    public void onSizeUpdate(final int w, final int h) {
        // The flag is set before the UI update is posted, so only the first reported size is used.
        // For example, a first report of 640 by 480 sizes the overlay to 640 by 480 pixels, and a
        // later 1280 by 720 is ignored.
        if(!mPTZUpdated){
            mPTZUpdated = true;
            // Looks the layout up here in case onSizeUpdate runs before initPTZ has assigned it.
            if (this.mPTZLayout == null) {
                this.mPTZLayout = ((RelativeLayout)findViewById(R.id.ptzlayout));
            }
            // Layout params are applied on the UI thread, since this callback may come from
            // another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams lp = mPTZLayout.getLayoutParams();
                    lp.width = w;
                    lp.height = h;
                    mPTZLayout.setLayoutParams(lp);

                }
            });
        }
    }
}
