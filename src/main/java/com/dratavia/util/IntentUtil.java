package com.dratavia.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 头类用于封闭所有Intent的跳转
 *
 */
public class IntentUtil {

	/**
	 * intent跳转,不带任何参数
	 * @param startActivity 起始Activity
	 * @param toActivity 目标Activity
	 */
	public static void intentStartToActivity(Activity startActivity, Class<?> toActivity){
		Intent intent = new Intent();
		intent.setClass(startActivity, toActivity);
		// No transition override here, so this jump uses the system default animation.
		startActivity.startActivity(intent);
	}
	
	/**
	 * intent跳转,带有Bundle参数到目标界面
	 * @param fromActivity 起始Activity
	 * @param toActivity 目标Activity
	 * @param bundle Key--Value的对象集合
	 */
	public static void intentBundleStartToActivity(
			Activity fromActivity, Class<? extends Activity> toActivity,Bundle bundle){
		Intent intent = new Intent();
		// The extras are copied into the intent before launch, so later changes to the bundle do
		// not reach the target.
		intent.putExtras(bundle);
		intent.setClass(fromActivity, toActivity);
		fromActivity.startActivity(intent);	
		// Must follow startActivity directly so the fade applies to this transition rather than
		// the default one.
		fromActivity.overridePendingTransition(
				android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * intent跳转,没有参数 到有返回值的界面
	 * @param fromActivity 起始Activity
	 * @param toActivity 目标Activity
	 * @param reqCode 返回的RequestCode
	 */
	public static void intentStartToActivityResult(Activity fromActivity, Class<?> toActivity, int reqCode){
		Intent intent = new Intent();
		intent.setClass(fromActivity, toActivity);
		fromActivity.startActivityForResult(intent, reqCode);
		fromActivity.overridePendingTransition(
				android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * intent跳转，带有Bundle参数数据 到有返回值的界面
	 * @param fromActivity 起始Activity
	 * @param toActivity 目标Activity
	 * @param bundle Bundle对象封装的数据
	 * @param reqCode 返回的RequestCode
	 */
	public static void intentBundleStartToActivityResult(
			Activity fromActivity, Class<? extends Activity> toActivity,
			Bundle bundle, int reqCode){
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(fromActivity, toActivity);
		fromActivity.startActivityForResult(intent, reqCode);
		// Slides instead of fades, unlike the other jumps in this class.
		fromActivity.overridePendingTransition(
				android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
