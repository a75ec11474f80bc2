/*
 * Shows a wall of camera streams six at a time, with vertical flings paging through the list of
 * cameras passed in the launching intent. onResume registers a connectivity receiver and, when
 * online, runs readData: setDefault reloads the list and title, readCCTV fills the slots,
 * setPageText writes "page/total" and setFlagPage stores the last page index. Each slot keeps a
 * surface, a caption, a cover view and a player at the same array index. Tapping a covered slot
 * does nothing, while tapping a live one opens SingleCCTVActivity with that single entry. onPause
 * unregisters the receiver and recycles the players.
 */
package com.dratavia.home.isurveillance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dratavia.home.fragment.GroupsFragmentTop;
import com.dratavia.home.vo.CCTVQuilityVO;
import com.dratavia.home.vo.VideopanelVO;
import com.dratavia.isurveillance.R;
import com.dratavia.mjpeg.MjpegPlayer;
import com.dratavia.util.NetworkUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CCTVGroupActivity extends FragmentActivity {
	private CCTVGroupActivity activity = this;
	protected ListView cctv_ListView;
	private Thread cctvThread;
	List<ArrayList<VideopanelVO>> CCTV_GroupList;
	/**
	 * Full camera list, replaced from the intent on every readData; slot k on page p shows index
	 * k+p*SHOW_CCTV_COUNT.
	 */
	private List<VideopanelVO> originResultList=new ArrayList<VideopanelVO>();
	ProgressDialog PDialog;
	/**
	 * Zero-based index of the last page, set by setFlagPage; it stays -1 until the first readData.
	 */
	private int flagPage = -1;
	private FragmentManager fm = null;
	private GroupsFragmentTop cctvgroupslistTop; // top layer 
	private DrawerLayout drawerLayout;
	private ImageView remind,playback;
	private TextView page,toptextView;
	private boolean isLoadingApi = false;
	private String title;
	private GestureDetector mGestureDetector;

	private float mFirstY;
	private float mCurrentY;

	/**
	 * Static, so it is shared by every instance of this activity; while false, further flings are
	 * ignored.
	 */
	private static boolean slideFlag = true;
	/**
	 * Sizes all four slot arrays, and the layout supplies exactly six ids for each of them.
	 */
	private final int SHOW_CCTV_COUNT=6; //6 is because 2 colum*3 row fix=6
	private int countPage=-1,lastCountPage=-1;
	private int currentPage=0,lastpage=0;
	private static final int resultNum=1;
	private SharedPreferences settings;
	private SurfaceView[] surfaceView;
	private TextView[] surfaceView_text;
	private MjpegPlayer [] mjpegPlayer;
	private View [] view;
	/**
	 * Keeps the default object unless readCCTVQuilityData finds stored JSON; its getQuility value
	 * is appended to every stream URL.
	 */
	private CCTVQuilityVO cctvQuilityVO=new CCTVQuilityVO();
	/**
	 * Zero-based current page; it is kept across onPause and onResume, so a resumed wall reopens
	 * on the same page.
	 */
	private int pageCount=0;
	/**
	 * One intent and one bundle are reused for every slot tap; each tap overwrites the
	 * "vidoepanelList" extra before starting the activity.
	 */
	private Intent it=new Intent();
	private Bundle bundle=new Bundle();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cctv_group);
		// init must run first because setOnClickAction attaches listeners to the views it looks
		// up. Reading the quality suffix here means it is loaded before onResume's readData builds
		// the stream URLs.
		init();
		defaultLoading();
		readCCTVQuilityData();
		setOnClickAction();		
	}
	
	private void showNetworkDialog()
	{
		AlertDialog.Builder altdlgbldr = new AlertDialog.Builder(activity); 
		altdlgbldr.setTitle(getResources().getString(R.string.alert)); 
		altdlgbldr.setMessage(getResources().getString(R.string.open_network)); 
		// The button only closes the dialog; nothing is retried when the network returns.
		altdlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{        
		     public void onClick (DialogInterface dialog, int which) { 
		    	 
		     } 
		}); 
		altdlgbldr.show();   
	}
	
	BroadcastReceiver networkChangeReceiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only status values 1 and 2 count as connected here; any other value shows the dialog
			// and lets the screen sleep.
			int networkState= NetworkUtil.getConnectionStatus(context);
	        if (networkState== 1 || networkState== 2) {
	        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        } else {
	        	showNetworkDialog();
	        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        }
		}
		
	};
	
	private void readCCTVQuilityData()             //read cctva quility data
	{
		SharedPreferences pref = getSharedPreferences("cctvQuilitydata", MODE_PRIVATE);
		Gson gson=new Gson();
		// An empty default means "nothing stored", which leaves the field's default object in
		// place.
		String quilityJson=pref.getString("cctvQuilitydata", "");
		if(!quilityJson.equals(""))
		{
			Type listType = new TypeToken<CCTVQuilityVO>(){}.getType();
			cctvQuilityVO=gson.fromJson(quilityJson, listType);
		}		
	}
	
	public int readShareData() 
	{
		settings = getSharedPreferences("flagnumber", MODE_PRIVATE);
		// Returns 0 when the key has never been written, so a first launch differs from the stored
		// 1.
		return settings.getInt("flagnumber", 0);
	}
	
	public void saveShareData(int number) {
		settings = getSharedPreferences("flagnumber", MODE_PRIVATE);
		settings.edit().putInt("flagnumber", number).commit();
	}
	
	private void defaultLoading()
	{
		if(readShareData()!= 1)
		{				
			AlertDialog.Builder altdlgbldr = new AlertDialog.Builder(this); 
			altdlgbldr.setTitle(getResources().getString(R.string.reminder)); 
			altdlgbldr.setMessage(getResources().getString(R.string.message)); 
			altdlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}

			}); 
			altdlgbldr.show(); 
			// Writing 1 straight after showing the reminder means it appears only on the first
			// launch; the header's remind icon shows the same text again on demand.
			saveShareData(1);	
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so the two calls always pair.
		registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// When offline only the dialog is shown, so the list is not reloaded and no streams start
		// until a later resume.
		if (!NetworkUtil.getConnectivityStatus(this))
		{
			showNetworkDialog();
		}
		else
		{
		   readData();
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(networkChangeReceiver);
		// The streams are stopped while the wall is hidden; onResume's readData starts them again.
		// As in readCCTV, a recycle failure is only logged.
		for (MjpegPlayer player : mjpegPlayer) {
			try {
				if (player != null) {
					player.recycle();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * initialize
	 */
	private void init() 
	{
		fm = getSupportFragmentManager();
		
		// The header views live in the top fragment and are looked up through its host activity,
		// so that fragment must already be attached when the layout is set.
		cctvgroupslistTop = (GroupsFragmentTop) fm.findFragmentById(R.id.cctvgroupslistTop);
		toptextView=(TextView)cctvgroupslistTop.getActivity().findViewById(R.id.toptextView);
		playback=(ImageView)cctvgroupslistTop.getActivity().findViewById(R.id.playback);
		remind=(ImageView)cctvgroupslistTop.getActivity().findViewById(R.id.remind);
		page=(TextView)findViewById(R.id.page);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		// On the wall only the reminder icon is offered; playback is hidden.
		playback.setVisibility(View.INVISIBLE);
		remind.setVisibility(View.VISIBLE);
		// All four arrays share their index: element i of each belongs to the same on-screen slot.
		surfaceView =new SurfaceView[SHOW_CCTV_COUNT];
		surfaceView_text=new TextView[SHOW_CCTV_COUNT];	
		mjpegPlayer=new MjpegPlayer[SHOW_CCTV_COUNT];
		view=new  View[SHOW_CCTV_COUNT];
		surfaceView[0] = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceView[1] = (SurfaceView) findViewById(R.id.surfaceView2);
		surfaceView[2] = (SurfaceView) findViewById(R.id.surfaceView3);
		surfaceView[3] = (SurfaceView) findViewById(R.id.surfaceView4);
		surfaceView[4] = (SurfaceView) findViewById(R.id.surfaceView5);
		surfaceView[5] = (SurfaceView) findViewById(R.id.surfaceView6);
		surfaceView_text[0]=(TextView) findViewById(R.id.surfaceView_text);
		surfaceView_text[1]=(TextView) findViewById(R.id.surfaceView_text2);
		surfaceView_text[2]=(TextView) findViewById(R.id.surfaceView_text3);
		surfaceView_text[3]=(TextView) findViewById(R.id.surfaceView_text4);
		surfaceView_text[4]=(TextView) findViewById(R.id.surfaceView_text5);
		surfaceView_text[5]=(TextView) findViewById(R.id.surfaceView_text6);
		view[0]=findViewById(R.id.View);
		view[1]=findViewById(R.id.View2);
		view[2]=findViewById(R.id.View3);
		view[3]=findViewById(R.id.View4);
		view[4]=findViewById(R.id.View5);
		view[5]=findViewById(R.id.View6);
	}

	private void setOnClickAction()
	{
		remind.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder altdlgbldr = new AlertDialog.Builder(CCTVGroupActivity.this); 
                altdlgbldr.setTitle(getResources().getString(R.string.reminder)); 
                altdlgbldr.setMessage(getResources().getString(R.string.message)); 
                altdlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {        
                     public void onClick (DialogInterface dialog, int which) { 
                         
                     } 
                }); 
                altdlgbldr.show(); 
			}
		});
		
		for(int i=0;i<SHOW_CCTV_COUNT;i++)
		{
			// A final copy of i is needed because the anonymous listener captures it.
			final int k=i;
			surfaceView[i].setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
						// A grey slot (cover shown) holds no entry and opens nothing; a stopped (rtmp)
						// camera gets the camera-stop notice, as in Groups.
						if(view[k].getVisibility()==View.VISIBLE)
						{
							return;
						}
						// Maps the slot to its list index, for example slot 2 on page 1 gives
						// 2+6=8.
						String url=originResultList.get(k+(pageCount*SHOW_CCTV_COUNT)).getStreamerurl();
						if(url!=null&&url.startsWith("rtmp"))
						{
							Toast.makeText(activity, getResources().getString(R.string.camerastop), Toast.LENGTH_SHORT).show();
							return;
						}
						// On page 0 the offset k+0 equals k, so both branches send the same entry.
						if(pageCount==0)
						{
							ArrayList<VideopanelVO> vidoepanelList=new ArrayList<VideopanelVO>();
							vidoepanelList.add(originResultList.get(k));
							bundle.putSerializable("vidoepanelList", vidoepanelList);
							it.putExtras(bundle);
							it.setClass(CCTVGroupActivity.this, SingleCCTVActivity.class);
							startActivity(it);			
						}
						else
						{
							ArrayList<VideopanelVO> vidoepanelList=new ArrayList<VideopanelVO>();
							vidoepanelList.add(originResultList.get(k+(pageCount*SHOW_CCTV_COUNT)));
							bundle.putSerializable("vidoepanelList", vidoepanelList);
							it.putExtras(bundle);
							it.setClass(CCTVGroupActivity.this, SingleCCTVActivity.class);
							startActivity(it);	
						}
						
				}
			});
		}
				
	}

	
	private void setDefault()
	{
		
		// This expects "title" and "tempresultList" extras in the launching intent; the list is
		// taken from them on every resume.
		Bundle bundle = this.getIntent().getExtras();
		title=bundle.getString("title");					
		originResultList=(ArrayList<VideopanelVO>) bundle.getSerializable("tempresultList"); 
		toptextView.setText(title);
	}
	
	private void setPageText()
	{
		// Total pages is size/6 rounded up: 12 cameras give "x/2" and 13 give "x/3". An empty list
		// leaves the text unchanged, because pageCount<0 never holds.
		if(originResultList.size() %SHOW_CCTV_COUNT==0)
		{
			if(pageCount<(originResultList.size()/SHOW_CCTV_COUNT))
			{
				page.setText(pageCount+1+"/"+originResultList.size()/SHOW_CCTV_COUNT);
			}
		}
		else
		{
			if(pageCount<((originResultList.size()/SHOW_CCTV_COUNT)+1))
			{
				page.setText(pageCount+1+"/"+((originResultList.size()/SHOW_CCTV_COUNT)+1));
			}
		}
		
	}
		
	private void readCCTV(int pageCount)
	{
		// The loading dialog covers the slot rebuild and closes itself after about a second.
		setPDialog();
		// Every slot is reset first: its caption is cleared, its old player recycled and its grey
		// cover shown. A recycle failure is only printed.
		for(int i=0;i<SHOW_CCTV_COUNT;i++) //2 colum*3 row, 6 slots per page
		{			
			surfaceView_text[i].setText("");	
			if(mjpegPlayer[i]!=null)
			{
				try{
					mjpegPlayer [i].recycle();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				
			}
			view[i].setVisibility(View.VISIBLE);
		}		
		// Starts at the page's first index. With 8 cameras on page 1, i runs 6 to 7 and fills
		// slots 0 and 1, while slots 2 to 5 keep their covers.
		for(int i=pageCount*SHOW_CCTV_COUNT;i<(originResultList.size());i++)
		{
			// Caps how many items a page shows: six slots, so page 0 stops at index 6, page 1 at 12
			// and page 2 at 18.
			if(i-(pageCount*SHOW_CCTV_COUNT)>=SHOW_CCTV_COUNT)
			{
				break;
			}
			// Hiding the cover marks the slot as holding an entry, which is the condition the tap
			// listener checks.
			view[i-(pageCount*SHOW_CCTV_COUNT)].setVisibility(View.INVISIBLE);
			// A null URL shows the "not defined" caption, and an rtmp URL shows the "stopped"
			// caption; in both cases no player is created.
			if(originResultList.get(i).getStreamerurl()!=null)
			{
				if(!originResultList.get(i).getStreamerurl().startsWith("rtmp"))
				{
					// The stream URL is the entry's URL with the stored quality suffix appended
					// unchanged.
					mjpegPlayer [i-(pageCount*SHOW_CCTV_COUNT)]= new MjpegPlayer(activity,surfaceView[i-(pageCount*SHOW_CCTV_COUNT)],originResultList.get(i).getStreamerurl()+cctvQuilityVO.getQuility());
					surfaceView_text[i-(pageCount*SHOW_CCTV_COUNT)].setText(originResultList.get(i).getSubtitle());
					if(mjpegPlayer[i-(pageCount*SHOW_CCTV_COUNT)]!=null)
					{
						mjpegPlayer[i-(pageCount*SHOW_CCTV_COUNT)].play();
					}
				}
				else
				{
					surfaceView_text[i-(pageCount*SHOW_CCTV_COUNT)].setText(getResources().getString(R.string.camerastop));
				}
					
			}
			else
			{
				surfaceView_text[i-(pageCount*SHOW_CCTV_COUNT)].setText(getResources().getString(R.string.cameranotdefine));
			}
		}
	}
	
	private void readData()
	{
		// setDefault must run first because readCCTV, setPageText and setFlagPage all read the
		// list it loads.
		setDefault();
		readCCTV(pageCount);
		setPageText();
		setFlagPage();
	}
	
	private void setFlagPage()
	{
		// For example, 12 cameras give last page 1 and 13 give 2, while an empty list gives -1,
		// which blocks paging forward.
		if(originResultList.size()%SHOW_CCTV_COUNT==0)
		{
			flagPage=(originResultList.size()/SHOW_CCTV_COUNT)-1;
		}
		else
		{
			flagPage=(originResultList.size()/SHOW_CCTV_COUNT);
		}
	}
	
	@Override
	public void onBackPressed() { // return to previous page
		finish();
	}
	
	/**
	 * Every touch goes to the gesture detector before normal dispatch, so flings are seen even
	 * over the clickable surfaces. Returning super's result keeps taps working.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mGestureDetector == null) {
			mGestureDetector = new GestureDetector(this, new MyOnGestureListener());
		}
		mGestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}
	class MyOnGestureListener extends SimpleOnGestureListener {
		/**
		 * Distances are in pixels and velocity in pixels per second; a fling must exceed both in
		 * the vertical direction.
		 */
		private static final int SWIPE_MIN_DISTANCE = 50;
		private static final int SWIPE_THRESHOLD_VELOCITY = 50;
		public boolean onSingleTapUp(MotionEvent e) {

			Log.i(getClass().getName(), "onSingleTapUp-----");
			return false;
		}

		public void onLongPress(MotionEvent e) {

			Log.i(getClass().getName(), "onLongPress-----");
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			Log.i(getClass().getName(), "onScroll-----");
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			Log.i(getClass().getName(), "onFling-----");
			// slideFlag lets one fling act at a time. It is set back to true after a page change
			// is handled or refused for want of network, or at once when the fling is too short
			// or too slow.
			if (slideFlag) { // based on event,trigger once
				slideFlag = false;
				// A start point lower than the end point by more than 50 means the finger moved
				// upward.
				if ((e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE)
						&& (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)) { // bottom to top
					// An upward fling goes back one page, and a downward fling goes forward one
					// page.
					onBottomToTop();
				} else if ((e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE)
						&& (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)) { // top to bottom
					onTopToBottom();
				} 
				else 
				{
					slideFlag = true;
				}
			}
			// Every fling counts as consumed, even one that is ignored while slideFlag is false.
			return true;
		}

		public void onShowPress(MotionEvent e) {

			Log.i(getClass().getName(), "onShowPress-----");
		}

		public boolean onDown(MotionEvent e) {

			Log.i(getClass().getName(), "onDown-----");
			return false;
		}

		public boolean onDoubleTap(MotionEvent e) {

			Log.i(getClass().getName(), "onDoubleTap-----");
			return false;
		}

		public boolean onDoubleTapEvent(MotionEvent e) {

			Log.i(getClass().getName(), "onDoubleTapEvent-----");
			return false;
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {

			Log.i(getClass().getName(), "onSingleTapConfirmed-----");
			return false;
		}
	}
	

	public void onBottomToTop()
	{
		Log.e("Slide","上滑");
		if(!NetworkUtil.getConnectivityStatus(this))
		{
			showNetworkDialog();
			slideFlag = true;
		}
		else
		{
			   // Page 0 is the floor, so an upward fling there only re-enables sliding.
			   if(pageCount>0)
			   {
				pageCount=pageCount-1;
				setPageText();
				readCCTV(pageCount);
			   }		   
				slideFlag = true;
		}		
	}

	
	public void onTopToBottom()
	{
		
		if(!NetworkUtil.getConnectivityStatus(this))
		{
			showNetworkDialog();
			slideFlag = true;
		}
		else
		{
			// Page flagPage is the ceiling; for example, with 13 cameras paging stops at index 2.
			if(pageCount<flagPage)
			{
				pageCount=pageCount+1;
				setPageText();
				readCCTV(pageCount);
			}			
			slideFlag = true;
		}		
	}
	
	private void setPDialog()
	{
		// Any dialog still showing is closed first, so that a quick second page change leaves only
		// one dialog open.
		if (PDialog != null && PDialog.isShowing()) {
			PDialog.dismiss();
		}
		PDialog = ProgressDialog.show(this,getResources().getString(R.string.please_wait), getResources().getString(R.string.loading), 
				true); 
		PDialog.setCancelable(false);
		// The dialog cannot be cancelled, but Back closes it and finishes the activity. Returning
		// true consumes every key while it is open.
		PDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (PDialog != null && PDialog.isShowing()) {
						PDialog.dismiss();
					}
					finish();
				}
				return true;
			}
		});
		long delayInMillis = 1000;
		final Timer timer = new Timer();
		// The timer runs on its own thread and cancels itself after a single dismiss.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				PDialog.dismiss();
				timer.cancel();

			}
		}, delayInMillis);
	}

}
