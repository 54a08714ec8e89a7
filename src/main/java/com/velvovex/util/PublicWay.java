/*
 * Keeps a static list of activities and a shared int, num, that starts at 9.
 */
package com.velvovex.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PublicWay {

	
	/**
	 * 
	 * 
	 * 负责管理activity的生命周期
	 *
	 */
	public static List<Activity> activityList=new ArrayList<Activity>(); 
	public static int num=9;
}
