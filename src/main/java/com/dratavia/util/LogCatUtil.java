/*
 * Thin wrappers over android.util.Log that forward info, debug and verbose messages only while the
 * static flag is true.
 */
package com.dratavia.util;

import android.util.Log;

public class LogCatUtil {
	
	/**
	 * Private and never reassigned in this class, so every wrapper logs.
	 */
	private static boolean isOpenLogFlag = true;
	
	public static void info(String tagName, String msg){
		if( isOpenLogFlag ){
			Log.i(tagName, msg);
		}
	}
	
	public static void debug(String tagName, String msg){
		if( isOpenLogFlag ){
			Log.d(tagName, msg);
		}
	}
	
	/**
	 * Passes the exception on so Log.d also prints its stack trace.
	 */
	public static void debug(String tagName, String msg, Exception e){
		if( isOpenLogFlag ){
			Log.d(tagName, msg, e);
		}
	}
	
	public static void verbose(String tagName, String msg){
		if( isOpenLogFlag ){
			Log.v(tagName, msg);
		}
	}

	public static boolean isOpenLogFlag() {
		return isOpenLogFlag;
	}

}
