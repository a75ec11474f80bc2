/*
 * Lists the server profiles saved as JSON in SharedPreferences, lets the user filter, add, edit or
 * delete them, and logs in to a tapped profile before opening the Groups screen. onCreate looks up
 * the views, loads the stored list into a ServerListAdapter, attaches the listeners and seeds a
 * default video quality on first run; onResume reapplies the stored language and warns when
 * offline. A row tap fills the selected-profile fields, a worker thread calls
 * ApiHelper.memberLogin, and the handler reads those same fields to build the Groups intent, so
 * they must be set before each login starts.
 */
package com.dratavia.home.isurveillance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dratavia.adapter.ServerListAdapter;
import com.dratavia.helper.ApiHelper;
import com.dratavia.home.events.EventUtil;
import com.dratavia.home.fragment.ServerListFragmentTop;
import com.dratavia.home.vo.CCTVQuilityVO;
import com.dratavia.home.vo.ServerListVO;
import com.dratavia.isurveillance.R;
import com.dratavia.util.NetworkUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ServerList extends FragmentActivity implements SearchView.OnQueryTextListener {
	/**
	 * The first four hold the profile picked from the list; CookieSID holds the session value
	 * returned by memberLogin, where null means the login failed.
	 */
	private String serverUrl = null, serverAccount = null, serverPassword = null, serverName = null,CookieSID;
	private ListView ServerListView;
	private ServerListAdapter adapter;
	private SharedPreferences settings;
	private ServerListFragmentTop serverlistfragmenttop;
	private ImageView add, btnSlide,edit;
	private TextView setting, about, profile_management, add_profile,mVersion,language;
	/**
	 * Replaced wholesale by readServerData and by the delete dialog, each time from freshly parsed
	 * JSON.
	 */
	private List<ServerListVO> list = new ArrayList<ServerListVO>();
	private SearchView search_view;
	/**
	 * Edit-mode toggle: its current value is passed to the adapter and then flipped, so taps pass
	 * true, false, true and so on.
	 */
	private Boolean setSwitch = true;
	private TextView toptextView;	
	private int language_Sequence;
	
	private FragmentManager fm = null;
	private DrawerLayout drawerLayout;
	private FragmentActivity activity = this;
	ProgressDialog PDialog;
	public static final int resultNum = 0;
	/**
	 * Used only to build the default quality JSON in saveCCTVQuilityData.
	 */
	private CCTVQuilityVO cctvQuilityVO = new CCTVQuilityVO();

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every return to this screen, not just at creation.
		if (!NetworkUtil.getConnectivityStatus(activity)) {
			showNetworkDialog();
		}
		// This changes the locale used for later resource lookups; text already set on inflated
		// views keeps its old language.
		switchLanguage(getLanguage());
	}

	BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Status 1 or 2 counts as connected and keeps the screen on; any other value shows the
			// warning dialog and drops the keep-on flag.
			int i = NetworkUtil.getConnectionStatus(context);
			if (i == 1 || i == 2) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				showNetworkDialog();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.server_list);
		// init must run first because readServerData attaches the adapter to the ListView found
		// there; setDrawerLayout can run last since btnSlide reads drawerLayout only when clicked.
		init();
		readServerData();
		setOnClickAction();	
		setDrawerLayout();
		saveCCTVQuilityData();
	}
	
	

	private void init() {
		fm = getSupportFragmentManager();
		serverlistfragmenttop = (ServerListFragmentTop) fm.findFragmentById(R.id.serverlistTop);
		// These views are found through the fragment's host activity, which is this activity, so
		// the top fragment must be in the layout or this line throws.
		edit = (ImageView) serverlistfragmenttop.getActivity().findViewById(R.id.edit);
		toptextView = (TextView) serverlistfragmenttop.getActivity().findViewById(R.id.toptextView);
		toptextView.setText(getString(R.string.top_name));		
		search_view = (SearchView) findViewById(R.id.search_view);
		ServerListView = (ListView) findViewById(R.id.ServerListView);
		btnSlide = (ImageView) serverlistfragmenttop.getActivity().findViewById(R.id.btnSlide);
		add = (ImageView) findViewById(R.id.add);
		profile_management = (TextView) findViewById(R.id.profile_management);
		setting = (TextView) findViewById(R.id.setting);		
		add_profile = (TextView) findViewById(R.id.add_profile);
		language = (TextView) findViewById(R.id.language);
		about = (TextView) findViewById(R.id.about);
		mVersion = (TextView) findViewById(R.id.version);
		
		try{
          ApplicationInfo applicationInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(),PackageManager.GET_META_DATA);          
          // Reads the "version.name" entry from the manifest meta-data; if the application
          // declares no meta-data, metaData is null and this call throws.
          String v = applicationInfo.metaData.getString("version.name");          
          mVersion.setText(getResources().getString(R.string.version_name)+v);          
		}catch(PackageManager.NameNotFoundException e){
			  // Looking up this app's own package should not fail, but if it does onCreate ends
			  // with an unchecked exception.
			  throw new RuntimeException("not found meta data ...", e);
		}
	}
	
	
	private void setOnClickAction() {
		search_view.setOnQueryTextListener(this);		
		//profile management
		profile_management.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent();
				// Starts a new instance of this same activity on top of the current one.
				it.setClass(ServerList.this, ServerList.class);
				startActivity(it);
			}
		});
		
		//Setting
		setting.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent it = new Intent();
				it.setClass(ServerList.this, Setting.class);
				startActivity(it);
			}
		});
		
		
		//about
		about.setOnClickListener( new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.setClass(ServerList.this, About.class);
				startActivity(it);
			}
		});
		
		//edit
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// no adapter exists until a server profile has been saved
				if (adapter == null) {
					return;
				}
				// Both branches notify the adapter so rows redraw in the new mode immediately.
				if (setSwitch == false) {
					adapter.setSwitch(setSwitch);
					adapter.notifyDataSetChanged();					
					setSwitch = true;
				} else {
					adapter.setSwitch(setSwitch);
					adapter.notifyDataSetChanged();					
					setSwitch = false;
				}
			}
		});
		
		ServerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Offline taps only show the warning; otherwise the four fields are copied from
				// the row at position arg2 before ipPasswordFilter, whose thread reads them.
				if (!NetworkUtil.getConnectivityStatus(activity)) {
					showNetworkDialog();
				} else {
					serverAccount = adapter.getItem(arg2).getServerAccount();
					serverPassword = adapter.getItem(arg2).getServerPassword();
					serverUrl = adapter.getItem(arg2).getServerIP();
					serverName = adapter.getItem(arg2).getProfileName();
					ipPasswordFilter();
				
				}
			}
		});

		btnSlide.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				drawerLayout.openDrawer(Gravity.LEFT);	
			}
		});
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				// CreateProfile receives an empty bundle here, the same as from the drawer's
				// add_profile entry.
				Bundle bundle = new Bundle();
				it.putExtras(bundle);
				it.setClass(ServerList.this, CreateProfile.class);
				startActivity(it);
			}
		});
		
		add_profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				Bundle bundle = new Bundle();
				it.putExtras(bundle);
				it.setClass(ServerList.this, CreateProfile.class);
				startActivity(it);
			}
		});
	}

	
	private void ipPasswordFilter() {
		// Touch cancelling is off, but the key listener below dismisses on Back; the login thread
		// keeps running and its result is still delivered to the handler.
		PDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.loading), true);
		PDialog.setCancelable(false);
		PDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (PDialog != null) && PDialog.isShowing()) {
					// Back pressed
					PDialog.dismiss();
				}
				return false;
			}
		});
		new Thread() {
			public void run() {

				// The login runs on a worker thread; the outcome is posted as what 0 or 1 so the
				// handler can touch the UI on the main thread.
				CookieSID = ApiHelper.memberLogin(serverAccount, serverPassword, serverUrl);

				if (CookieSID == null) {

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
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there; what 1 means a
	 * session value was obtained.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				PDialog.dismiss();
				Intent it = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("serverAccount", serverAccount);
				bundle.putString("serverPassword", serverPassword);
				bundle.putString("serverUrl", serverUrl);
				// Groups receives the raw credentials and the session cookie together with the
				// display name.
				bundle.putString("CookieSID", CookieSID);
				bundle.putString("serverName", serverName);
				it.putExtras(bundle);
				it.setClass(ServerList.this, Groups.class);
				startActivity(it);
			} else {
				PDialog.dismiss();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.ip_password_filter), Toast.LENGTH_SHORT).show();
			}

		}
	};
	
	/**
	 * Maps the stored index to a locale: 0 device default, 1 Traditional Chinese, 2 Simplified
	 * Chinese, anything else English, e.g. 5 gives English.
	 */
	protected void switchLanguage(int which) {
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		if (which == 0) {
			config.locale = Locale.getDefault();
		} else if (which == 1) {
			config.locale = Locale.TRADITIONAL_CHINESE;
		} else if (which == 2) {
			config.locale = Locale.SIMPLIFIED_CHINESE;
		} else {
			config.locale = Locale.ENGLISH;
		}
		resources.updateConfiguration(config, dm);
	}
	
	private int getLanguage() {
		 // Returns 0, meaning the device locale, when no language has ever been stored.
		 settings = getSharedPreferences("language_Sequence", MODE_PRIVATE);
		return settings.getInt("language_Sequence", 0);		
	}
	
	private void saveCCTVQuilityData() {

		SharedPreferences pref = getSharedPreferences("cctvQuilitydata", MODE_PRIVATE);
		Gson gson = new Gson();

		// Seeds only when nothing is stored, so a quality the user saved later is never
		// overwritten; the index 2 is saved together with it.
		if (pref.getString("cctvQuilitydata", "").equals("")) {

			cctvQuilityVO.setQuility("?resolutIon=CIF_352X240");

			String str = gson.toJson(cctvQuilityVO);
			pref.edit().putString("cctvQuilitydata", str).commit();			
			
			saveCCTVQuilityIndex(2);

		}
	}
	

	private void saveCCTVQuilityIndex(int i) {
		// Logged at error level on every save.
		Log.e("index", "index:" + i);
		settings = getSharedPreferences("cctv_Quility_Index", MODE_PRIVATE);
		settings.edit().putInt("cctv_Quility_Index", i).commit();

	}

	private void showNetworkDialog() {
		AlertDialog.Builder altdlgbldr = new AlertDialog.Builder(activity);
		altdlgbldr.setTitle(getResources().getString(R.string.alert));
		altdlgbldr.setMessage(getResources().getString(R.string.open_network));
		// The OK button only closes the dialog; nothing changes the network state.
		altdlgbldr.setPositiveButton("OK", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		altdlgbldr.show();
	}

	private void setDrawerLayout() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
	}

	private void readServerData() {

		SharedPreferences pref = getSharedPreferences("serverdata", MODE_PRIVATE);
		Gson gson = new Gson();
		String serverData = pref.getString("serverdata", "");
		// With nothing stored the adapter stays null, which is why the edit button and search
		// guard against it.
		if (!serverData.equals("")) {
			Type type = new TypeToken<List<ServerListVO>>() {
			}.getType();

			list = gson.fromJson(serverData, type);
			adapter = new ServerListAdapter(this, list);
			adapter.notifyDataSetChanged();
			ServerListView.setAdapter(adapter);

		}	
	}
	
	public void showAlertDialogDelete(String msg, final int position) {
		AlertDialog.Builder altdlgbldr = new AlertDialog.Builder(this);
		altdlgbldr.setMessage(msg);
		altdlgbldr.setPositiveButton(getResources().getString(R.string.yes), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int position_1) {

				SharedPreferences pref = getSharedPreferences("serverdata", MODE_PRIVATE);
				Gson gson = new Gson();
				String serverData = pref.getString("serverdata", "");
				Type type = new TypeToken<List<ServerListVO>>() {
				}.getType();
				// The stored JSON is parsed again instead of reusing the in-memory list, so
				// position indexes the stored order and must be within its size or get throws.
				list = gson.fromJson(serverData, type);

				ServerListVO server = list.get(position);
				// Event registration for the profile is removed before the profile itself is
				// dropped from the list.
				EventUtil.deRegistration(ServerList.this.getApplicationContext(), server);

				list.remove(position);
				serverData = gson.toJson(list);
				// The shortened list is written back before the adapter is rebuilt, so storage and
				// screen match after a delete.
				pref.edit().putString("serverdata", serverData).commit();
				adapter = new ServerListAdapter(ServerList.this, list);
				// The new adapter starts with switch true, the mode the edit button passes on its
				// first tap.
				adapter.setSwitch(true);
				adapter.notifyDataSetChanged();
				ServerListView.setAdapter(adapter);				
			}
		});
		altdlgbldr.setNegativeButton(getResources().getString(R.string.no), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		altdlgbldr.show();
	}

	@Override
	public boolean onQueryTextChange(String filterStr) {
		// no adapter exists until a server profile has been saved
		if (adapter != null) {
			// Filtering is delegated to the adapter's Filter; returning false leaves the
			// SearchView's default handling in place.
			adapter.getFilter().filter(filterStr);
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String arg0) {
		// Submitting does nothing extra because filtering already happens on every change.
		return false;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	 // On Back key-down a confirm dialog is shown; choosing no dismisses it and this screen stays
	 // open.
	 if(event.getAction()==KeyEvent.ACTION_DOWN){
	  if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
	    new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.close)).setMessage(getResources().getString(R.string.close_message))
	 .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	  @Override
	  public void onClick(DialogInterface arg0, int arg1) {
	   ServerList.this.finish();
	   
			// After finishing, the home screen is launched in a new task so the app leaves the
			// foreground instead of returning to an earlier screen.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			
	   
	  }}).setNegativeButton(getResources().getString(R.string.no), null).show();
	 }}
	 // Back's key-down and key-up are consumed, so only the dialog's yes closes this screen.
	 return event.getKeyCode()==KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
	}


}
