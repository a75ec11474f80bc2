/*
 * Lazily created singleton over the private "DB_DATA" preferences file that stores string settings
 * and seeds three switches with "0" on first use; it also holds a login value in memory only.
 */
package com.dratavia.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesApplication {

	public static final String DB_DATA = "DB_DATA";
	public static final String DB_PUSH_SWITCH = "DB_PUSH_SWITCH";
	public static final String DB_VOICE_SWITCH = "DB_VOICE_SWITCH";
	public static final String DB_LANGUAGE_SWITCH = "DB_LANGUAGE_SWITCH";
	
	private static SharedPreferences spref = null;
	private static SharedPreferencesApplication instance = null;
	
	private int isLoginUser = 0;

	private SharedPreferencesApplication(Context context)
	{
		spref = context.getSharedPreferences(DB_DATA, Context.MODE_PRIVATE);
		// getData returns "" for a missing key, so seeding runs only while the push switch is
		// absent, and then the voice and language values are overwritten as well.
		if(getData(DB_PUSH_SWITCH) == null || getData(DB_PUSH_SWITCH).equals("")){
			setData(DB_PUSH_SWITCH,"0");
			setData(DB_VOICE_SWITCH,"0");
			setData(DB_LANGUAGE_SWITCH,"0");
		}
	}
	
	/**
	 * Only the first caller's context builds the instance; contexts passed later are ignored.
	 */
	public static SharedPreferencesApplication getInstance(Context context)
	{
		if (instance == null)
		{
			 instance = new SharedPreferencesApplication(context);
		}
		return instance;
	}
	
	public String getData(String pref)
	{
		return spref.getString(pref, "");
	}
	
	public void setData(String DB_KEY,String DB_VALUE)
	{
		// commit writes to storage before returning.
		spref.edit().putString(DB_KEY, DB_VALUE).commit();
	}

	/**
	 * Not written to the preferences file, so it is back to 0 in a new process.
	 */
	public void setIsLoginUser(int isLoginUser) {
		this.isLoginUser = isLoginUser;
	}
	
	public int getIsLoginUser() {
		return this.isLoginUser;
	}
}
