package com.dratavia.home.isurveillance;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.dratavia.isurveillance.R;

/**
 * Shows the app's name and the version from the manifest meta-data "version.name". It is opened
 * from ServerList and Setting, which have applied the stored language already.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.about_app_name)).setText(getString(R.string.app_name));
		try {
			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String v = applicationInfo.metaData.getString("version.name");
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version_name) + v);
		} catch (PackageManager.NameNotFoundException e) {
			// The looked-up package is the app's own; this only turns the checked exception into
			// an unchecked one.
			throw new RuntimeException("not found meta data ...", e);
		}
	}
}
