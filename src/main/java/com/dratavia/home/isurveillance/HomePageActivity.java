/*
 * Splash screen that starts crash reporting, fixes portrait orientation and adds one built-in
 * profile to the "serverdata" list when nothing is stored yet. After two seconds it opens
 * CreateProfile if the stored list is empty and ServerList otherwise. It also starts
 * RegistrationIntentService when Util.checkPlayServices passes, and on each resume applies the
 * stored language choice. The delayed message is removed in onDestroy, so a finished instance
 * opens nothing.
 */
package com.dratavia.home.isurveillance;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.dratavia.home.vo.ServerListVO;
import com.dratavia.isurveillance.R;
import com.dratavia.services.RegistrationIntentService;
import com.dratavia.util.Util;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomePageActivity extends Activity implements Runnable {

	private List<ServerListVO> list = new ArrayList<ServerListVO>();
	private ServerListVO serverlistvo = new ServerListVO();
	private SharedPreferences settings;
	/**
	 * Created as a field on the main thread, so handleMessage runs there although the message is
	 * sent from a worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				SharedPreferences preferences = getSharedPreferences("serverdata",
						MODE_PRIVATE);
				String serverData = preferences.getString("serverdata", "");
				Log.e("str2", "str2:" + serverData);
				// "[]" covers a list that was saved with no entries; both cases lead to profile
				// creation.
				if (serverData.equals("") || serverData.equals("[]")) {
					Intent i = new Intent();
					i.setClass(HomePageActivity.this, CreateProfile.class);
					startActivity(i);
					finish();
				} else {
					Intent i = new Intent();
					i.setClass(HomePageActivity.this, ServerList.class);
					startActivity(i);
					finish();
				}

				break;

			default:
				break;
			}
		}
	};

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A launcher MAIN start that is not the task root means an instance is already running
		// below it; finishing returns the user to that task.
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null
					&& intentAction.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}

		Fabric.with(this, new Crashlytics());

		setContentView(R.layout.home_page);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Log.e("getLanguage", "getLanguage:" + getLanguage());
		// Seeding happens before the delayed check, so on a first launch the check finds the
		// seeded entry and opens ServerList.
		demoSiteSet();
		// Called directly rather than on a thread; it only starts a thread that posts the delayed
		// message.
		run();

		if (Util.checkPlayServices(HomePageActivity.this)) {
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		switchLanguage(getLanguage());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash, or its recreation, drops the pending message, so no screen opens
		// from this instance.
		handler.removeMessages(0);
	}

	private int getLanguage() {

		settings = getSharedPreferences("language_Sequence", MODE_PRIVATE);
		// Defaults to 0 when no choice has been saved, which switchLanguage treats as the system
		// default.
		return settings.getInt("language_Sequence", 0);

	}

	/**
	 * 语言转换
	 * 
	 * @param which
	 *            0:系统默认 1:中文繁体 2:中文简体 3:英文
	 */
	protected void switchLanguage(int which) {

		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();

		Log.e("which", "VVVVVVVVVVV" + which);
		// Any value outside 0–2 falls back to English.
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

	@Override
	public void run() {

		new Thread() {
			@Override
			public void run() {
				// Posts message 0 after 2000 ms; handleMessage then picks the next screen.
				handler.sendEmptyMessageDelayed(0, 2000);
			}
		}.start();

	}

	private void demoSiteSet() {
		serverlistvo.setProfileName("iSurveillanceVMS demo site");
		serverlistvo.setServerAccount("admin");
		serverlistvo.setServerIP("203.0.113.10");
		serverlistvo.setServerPassword("DEMO_PASSWORD");

		SharedPreferences pref = getSharedPreferences("serverdata", MODE_PRIVATE);
		Gson gson = new Gson();
		String str = pref.getString("serverdata", "");
		// Only seeds when nothing is stored; an existing list, even "[]", stays unchanged.
		if (str.equals("")) {
			list.add(serverlistvo);
			String jsonString = gson.toJson(list);
			pref.edit().putString("serverdata", jsonString).commit();
		}

	}

}
