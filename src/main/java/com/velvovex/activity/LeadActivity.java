/*
 * Shows a first-run guide of four swipeable pictures, or skips straight to LoginActivity once the
 * guide has been completed. onCreate opens the "qingniu" preferences and asks checkFirstRun for
 * the isFirstRun flag. A value of 1 starts LoginActivity and finishes this activity. Otherwise
 * init builds the same pager and dot row as the other guide screen. The now_click button is shown
 * only on the last page; pressing it stores 1 and moves on to login, so later launches skip the
 * guide.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velvovex.adapter.LeadPageAdapter;
import com.velvovex.bluetoothkey.R;
import com.velvovex.util.MyApp;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class LeadActivity extends Activity {
	private ViewPager viewpage;
	private Button bt_click;
	private int viewPage_Data[];
	private int currentPosition;
	/**
	 * Holds isFirstRun: missing reads as 0, -1 means the guide was shown but not completed, and 1
	 * means its button was pressed.
	 */
	private SharedPreferences sp;
	ArrayList<View> viewContainter = new ArrayList<View>();
	private LinearLayout linearLayout;
	private ImageButton[] tips;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lead);
		sp = getSharedPreferences("qingniu", Activity.MODE_PRIVATE);
		if (checkFirstRun() == 1) {
			startActivity(new Intent().setClass(this, LoginActivity.class));
			finish();
		}
		init();
		MyApp.getInstance().addActivity(this);
	}

	private void init() {
		bt_click = (Button) findViewById(R.id.now_click);
		viewpage = (ViewPager) findViewById(R.id.vp_lead);
		bt_click.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Storing 1 makes the next checkFirstRun return 1 so the guide is skipped; commit
				// writes synchronously before LoginActivity starts.
				sp.edit().putInt("isFirstRun", 1).commit();
				startActivity(new Intent().setClass(LeadActivity.this,
						LoginActivity.class));
				finish();
			}
		});
		viewPage_Data = new int[] { R.drawable.pic_lead1, R.drawable.pic_lead2,
				R.drawable.pic_lead3, R.drawable.pic_lead4 };

		initViewPage();
	}

	private void initViewPage() {
		if (viewContainter.isEmpty()) {
			for (int i = 0; i < viewPage_Data.length; i++) {
				View pageview = LayoutInflater.from(this).inflate(
						R.layout.viewpage_content, null);
				viewContainter.add(pageview);
			}
		}
		viewpage.setAdapter(new LeadPageAdapter(viewContainter, viewPage_Data,
				LeadActivity.this));
		viewpage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// With four images only position 3 shows the button; every other page hides it.
				// Its visibility before the first swipe comes from the layout.
				if (position == viewPage_Data.length - 1) {
					bt_click.setVisibility(View.VISIBLE);
				} else {
					bt_click.setVisibility(View.INVISIBLE);
				}
				currentPosition = position;
				setImageBackground(currentPosition);

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		linearLayout = (LinearLayout) findViewById(R.id.viewGroup);
		tips = new ImageButton[viewPage_Data.length];
		for (int i = 0; i < viewPage_Data.length; i++) {
			ImageButton imageView = new ImageButton(this);
			tips[i] = imageView;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setLayoutParams(new DrawerLayout.LayoutParams(20, 20));
			layoutParams.rightMargin = 25;
			layoutParams.leftMargin = 25;
			layoutParams.height = 30;
			layoutParams.width = 30;
			linearLayout.addView(imageView, layoutParams);

		}
		setImageBackground(0);
	}

	/**
	 * Gives the dot at selectItems the select background and every other dot mornal.
	 */
	private void setImageBackground(int selectItems) {
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.select);
			} else {
				tips[i].setBackgroundResource(R.drawable.mornal);
			}
		}
	}

	/**
	 * Returns the stored flag and turns a missing value into a stored -1. Example: a fresh install
	 * reads the default 0, writes -1 and returns -1, so the guide shows. After the button is
	 * pressed the next launch reads 1 and returns 1. A stored -1 is returned unchanged, so the
	 * guide keeps showing until the button is used.
	 */
	private int checkFirstRun() {
		int isFirstRun = sp.getInt("isFirstRun", 0);
		if (isFirstRun == 0) {
			sp.edit().putInt("isFirstRun", -1).commit();
			isFirstRun = -1;
			// 第一次启动进入。显示引导
		} else if (isFirstRun == 1) {
			return 1;
		}
		return isFirstRun;
	}
}
