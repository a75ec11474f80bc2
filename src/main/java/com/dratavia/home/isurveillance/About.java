package com.dratavia.home.isurveillance;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.TextView;

import com.dratavia.isurveillance.R;

import java.util.Locale;

/**
 * Shows the app's name and the version from the manifest meta-data "version.name".
 */
public class About extends Activity {

	private SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The texts are set after the stored language is applied, so they show in it.
		switchLanguage(getLanguage());
		((TextView) findViewById(R.id.about_app_name)).setText(getString(R.string.app_name));
		try {
			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String v = applicationInfo.metaData.getString("version.name");
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version_name) + v);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("not found meta data ...", e);
		}
	}

	private int getLanguage() {
		settings = getSharedPreferences("language_Sequence", 0);
		return settings.getInt("language_Sequence", 0);
	}

	/**
	 * 0 follows the device locale, 1 is Traditional Chinese, 2 is Simplified Chinese, and any
	 * other value is English.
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
}
