package com.velvovex.util;

import android.app.Activity;
import android.app.Application;

import com.velvovex.net.RequestManager;

/**
 * The application: keeps the screens that register in PublicWay.activityList so that exit()
 * can close them all.
 */
public class MyApp extends Application {
	private static MyApp instance;
	/** Set once LoginActivity has logged in automatically. */
	public static boolean flag = false;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		RequestManager.init(this);
	}

	public static MyApp getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		PublicWay.activityList.add(activity);
	}

	public void exit() {
		for (Activity activity : PublicWay.activityList) {
			activity.finish();
		}
		PublicWay.activityList.clear();
	}
}
