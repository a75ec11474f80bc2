/*
 * Lets the user enter a new server profile (name, IP, account, password) or edit an existing one,
 * and stores every profile as a JSON list under "serverdata" in SharedPreferences. A launch Intent
 * carrying "position" and a non-empty "dataList" puts the screen in edit mode: init prefills the
 * fields from that entry, and saveServerData overwrites the stored entry at the same index instead
 * of appending. Saving checks that all four fields are filled in, writes the list, opens
 * ServerList and finishes. The IP field gets an input filter that only allows text forming a
 * partial dotted address.
 */
package com.dratavia.home.isurveillance;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dratavia.home.events.EventUtil;
import com.dratavia.home.vo.ServerListVO;
import com.dratavia.isurveillance.R;
import com.dratavia.util.NetworkUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CreateProfile extends FragmentActivity {
	private EditText profile_name, server_ip, server_account, server_password;
	private Button savedata;
	private ServerListVO serverlistvo = new ServerListVO();
	/**
	 * Whole stored profile list; on save it is replaced by the list parsed from preferences unless
	 * nothing was stored yet.
	 */
	private List<ServerListVO> list = new ArrayList<ServerListVO>();
	private FragmentActivity activity = this;
	private boolean first = true;
	/**
	 * Profiles passed in by the caller; a non-empty list means edit mode, both in saveServerData
	 * and after saving.
	 */
	private List<ServerListVO> dataList;
	/**
	 * Index of the edited profile in dataList and in the stored list; stays 0 when the Intent has
	 * no extras.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_profile);
		// init must run first, because setOnClickAction and ipfilter use the views it looks up.
		init();
		setOnClickAction();
		ipfilter();

	}

	private void init() {

		profile_name = (EditText) findViewById(R.id.profile_name);
		server_ip = (EditText) findViewById(R.id.server_ip);
		server_account = (EditText) findViewById(R.id.server_account);
		server_password = (EditText) findViewById(R.id.server_password);
		profile_name
				.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_name, 0, 0, 0);

		server_ip
				.setCompoundDrawablesWithIntrinsicBounds(R.drawable.server_ip, 0, 0, 0);

		server_account.setCompoundDrawablesWithIntrinsicBounds(R.drawable.server_account,
				0, 0, 0);
		savedata = (Button) findViewById(R.id.savedata);

		dataList = new ArrayList<ServerListVO>();

		Bundle bundle = this.getIntent().getExtras();

		if (bundle != null) {
			position = bundle.getInt("position");

			Log.e("position", "position:" + position);
			dataList = (ArrayList<ServerListVO>) bundle.getSerializable("dataList");
			if (dataList != null && !dataList.isEmpty()) {

				profile_name.setText(dataList.get(position).getProfileName());
				server_account.setText(dataList.get(position).getServerAccount());
				server_ip.setText(dataList.get(position).getServerIP());
				server_password.setText(dataList.get(position).getServerPassword());
			}

		}

		// Starts hidden: showPassword(false) sets the password variation and puts the show icon at
		// the right drawable slot (index 2), which the touch listener measures.
		mShowPassword = false;
		showPassword(mShowPassword);

		// Scales the 15-unit tap margin by scaledDensity, e.g. 2.0 gives 30 px, widening the
		// icon's hit area to the left.
		mShowPwdShiftX = (int) (mShowPwdShiftX * getResources().getDisplayMetrics().scaledDensity);

		// A tap on the right-hand eye icon toggles password visibility
		server_password.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A tap hits the icon when raw X plus the margin reaches the icon's left edge,
					// e.g. right 1000, icon width 60, margin 30: raw X of 910 or more toggles.
					if (event.getRawX() + mShowPwdShiftX >= server_password.getRight()
							- server_password.getCompoundDrawables()[2].getBounds()
									.width()) {
						mShowPassword = !mShowPassword;

						showPassword(mShowPassword);

						return true;
					}
				}

				return false;
			}
		});

	}

	/**
	 * Current visibility, flipped on each icon tap.
	 */
	private boolean mShowPassword;
	private int mShowPwdShiftX = 15;

	private void showPassword(boolean isShow) {
		// While the text is shown the hide icon is displayed, and while hidden the show icon.
		int iconId = isShow ? R.drawable.hide_pwd : R.drawable.show_pwd;
		server_password.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.server_password, 0, iconId, 0);

		int inputType = server_password.getInputType();
		if (isShow) {
			// Hiding sets the variation bit with OR, so XOR in the alternate state clears it
			// again.
			server_password.setInputType(inputType
					^ InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			server_password.setInputType(inputType
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Status 1 or 2 keeps the screen on; any other value shows the dialog and lets the
			// screen turn off.
			int status = NetworkUtil.getConnectionStatus(context);

			if (status == 1 || status == 2) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				showNetworkDialog();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	};

	private void showNetworkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getResources().getString(R.string.alert));
		builder.setMessage(getResources().getString(R.string.open_network));
		// The button has no action beyond dismissing the dialog.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
	}

	private void setOnClickAction() {

		savedata.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Fields are trimmed first, so input made only of spaces counts as empty.
				if ("".equals(profile_name.getText().toString().trim())
						|| "".equals(server_ip.getText().toString().trim())
						|| "".equals(server_account.getText().toString().trim())
						|| "".equals(server_password.getText().toString().trim())) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.required_information),
							Toast.LENGTH_SHORT).show();

				} else {

					// serverlistvo is only stored on the append paths; edit mode writes the fields
					// straight into the parsed list.
					serverlistvo.setProfileName(profile_name.getText().toString().trim());
					serverlistvo.setServerAccount(server_account.getText().toString()
							.trim());
					serverlistvo.setServerIP(server_ip.getText().toString().trim());
					serverlistvo.setServerPassword(server_password.getText().toString()
							.trim());

					saveServerData();

					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.save_successful),
							Toast.LENGTH_SHORT).show();

					Intent intent = new Intent();
					Bundle bundle = new Bundle();

					intent.putExtras(bundle);
					intent.setClass(CreateProfile.this, ServerList.class);
					startActivity(intent);
					finish();
					// dataList is not touched by saveServerData, so this entry still holds the
					// values from before the edit.
					if (dataList != null && !dataList.isEmpty()) {
						EventUtil.deRegistration(getApplicationContext(),
								dataList.get(position));
					}
				}

			}
		});

	}

	private void saveServerData() {
		SharedPreferences pref = getSharedPreferences("serverdata", MODE_PRIVATE);
		Gson gson = new Gson();
		String str = pref.getString("serverdata", "");

		// An empty string means nothing is stored yet, so a fresh one-entry list is written.
		if (str.equals("")) {
			list.add(serverlistvo);
			String jsonString = gson.toJson(list);
			pref.edit().putString("serverdata", jsonString).commit();
		} else {
			if (dataList != null && !dataList.isEmpty()) {
				Type type = new TypeToken<List<ServerListVO>>() {
				}.getType();
				// Overwrites the entry at position in place, so the number of stored profiles
				// stays the same.
				list = gson.fromJson(str, type);
				list.get(position).setProfileName(profile_name.getText().toString().trim());
				list.get(position).setServerAccount(server_account.getText().toString().trim());
				list.get(position).setServerIP(server_ip.getText().toString().trim());
				list.get(position).setServerPassword(server_password.getText().toString().trim());

				String jsonString = gson.toJson(list);
				pref.edit().putString("serverdata", jsonString).commit();
			} else {
				Type type = new TypeToken<List<ServerListVO>>() {
				}.getType();
				list = gson.fromJson(str, type);
				// No edit context, so the new profile is added at the end of the stored list.
				list.add(serverlistvo);
				String jsonString = gson.toJson(list);
				pref.edit().putString("serverdata", jsonString).commit();
			}
		}

	}

	// Only accept input that still forms a (partial) IPv4 address with octets up to 255
	private void ipfilter() {
		EditText ipAddress = (EditText) findViewById(R.id.server_ip);

		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Only edits that insert text are checked; deletions have an empty source and pass
				// through.
				if (end > start) {
					String destTxt = dest.toString();
					// Builds the text as it would read after the edit, e.g. dest "192.16" with
					// dstart = dend = 6 and source "8" gives "192.168".
					String resultingTxt = destTxt.substring(0, dstart)
							+ source.subSequence(start, end) + destTxt.substring(dend);
					if (!resultingTxt
							.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
						return "";
					} else {
						// split drops trailing empty strings, so "10." yields just "10"; any group
						// above 255, as in "256.1", rejects the edit.
						String[] splits = resultingTxt.split("\\.");
						for (int i = 0; i < splits.length; i++) {
							if (Integer.valueOf(splits[i]) > 255) {
								return "";
							}
						}
					}
				}
				// Null keeps the source text as typed.
				return null;
			}

		};
		ipAddress.setFilters(filters);

	}

}
