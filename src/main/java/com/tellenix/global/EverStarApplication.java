/*
 * Application subclass that keeps a static Context for helpers such as ToastUtils and serverUrl,
 * and builds userInfo from the saved username. Both are set in onCreate, so getContext or
 * serverUrl called before it runs finds a null context.
 */
package com.tellenix.global;

import android.app.Application;
import android.content.Context;

import com.tellenix.baoxiandaili.R;

/**
 * 应用：保存应用的Context，并以登录留下的用户名作为登录服务的替身（见userInfo）
 */
public class EverStarApplication extends Application {

	/**
	 * 当前登录的用户。登录服务不在本应用内：这里的替身取登录时留在SharedPreferences中的用户名，没有时用户名为null
	 */
	public static UserInfo userInfo;
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		userInfo = new UserInfo(getSharedPreferences("user", MODE_PRIVATE).getString("username", null));
	}

	public static Context getContext() {
		return context;
	}

	/** 视频服务器上的地址，服务器由设置video_server指定 */
	public static String serverUrl(String path) {
		// Appends the path as given, so callers include the leading slash, as in "/course.json".
		return context.getString(R.string.video_server) + path;
	}

	public static class UserInfo {

		private final String username;

		public UserInfo(String username) {
			this.username = username;
		}

		public String getUsername() {
			return username;
		}
	}
}
