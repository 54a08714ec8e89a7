/*
 * Shows a four-page swipeable picture guide with a row of dot indicators, and closes when the back
 * image is tapped. onCreate sets the layout and calls init, which wires the back button and fills
 * the drawable array before calling initViewPage. initViewPage sizes both the page list and the
 * dot array from that array. Its page-change listener passes the selected index to
 * setImageBackground, which lights one dot and dims the rest. The activity registers itself with
 * MyApp after setup.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvovex.adapter.LeadPageAdapter;
import com.velvovex.bluetoothkey.R;
import com.velvovex.util.MyApp;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class GuidePageActivity extends Activity {
	private ViewPager viewpage;
	private ImageView bt_click;
	/**
	 * Drawable ids, one per page; its length sets how many pages and dots exist, so it must be
	 * assigned before initViewPage runs.
	 */
	private int viewPage_Data[];
	private int currentPosition;
	/**
	 * Page views handed to LeadPageAdapter; the view at index i is paired with viewPage_Data[i].
	 */
	ArrayList<View> viewContainter = new ArrayList<View>();
	private LinearLayout linearLayout;
	/**
	 * Indicator buttons in page order, so index i lights up when page i is selected.
	 */
	private ImageButton[] tips;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guidepage);
		init();
		MyApp.getInstance().addActivity(this);
	}

	private void init() {
		bt_click = (ImageView) findViewById(R.id.iv_back);
		viewpage = (ViewPager) findViewById(R.id.vp_lead);
		bt_click.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		viewPage_Data = new int[] { R.drawable.pic_lead1, R.drawable.pic_lead2,
				R.drawable.pic_lead3, R.drawable.pic_lead4 };

		initViewPage();
	}

	private void initViewPage() {
		// The list is filled only while empty, so a repeated call reuses the inflated views
		// instead of doubling the page count.
		if (viewContainter.isEmpty()) {
			for (int i = 0; i < viewPage_Data.length; i++) {
				// Inflated with a null parent, which is the case the class-level InflateParams
				// suppression covers.
				View pageview = LayoutInflater.from(this).inflate(
						R.layout.viewpage_content, null);
				viewContainter.add(pageview);
			}
		}
		viewpage.setAdapter(new LeadPageAdapter(viewContainter, viewPage_Data,
				GuidePageActivity.this));
		viewpage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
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
			// addView on the last line of this loop replaces these params with layoutParams, so
			// each dot is laid out 30 by 30 pixels with 25 on each side.
			imageView.setLayoutParams(new DrawerLayout.LayoutParams(20, 20));
			layoutParams.rightMargin = 25;
			layoutParams.leftMargin = 25;
			layoutParams.height = 30;
			layoutParams.width = 30;
			linearLayout.addView(imageView, layoutParams);

		}
		// The pager opens on page 0, so the first dot is lit here before any page is selected.
		setImageBackground(0);
	}

	/**
	 * Walks every dot, giving the one at selectItems the select background and all others mornal;
	 * an index outside 0..3 leaves all four dimmed.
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
}
