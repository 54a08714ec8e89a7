/*
 * Shows the about-us screen and routes its three tappable views: the back text closes this
 * activity, and the feedback and guide-page rows each start another activity on top of it.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovex.bluetoothkey.R;

public class AboutusActivity extends Activity
{
	private TextView tv_back ;
	private LinearLayout ll_feedback ;
	private LinearLayout ll_guide_page ;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		tv_back = (TextView)findViewById(R.id.tv_back);
		ll_feedback = (LinearLayout) findViewById(R.id.ll_feedback) ;
		ll_guide_page = (LinearLayout) findViewById(R.id.ll_guide_page) ;
		tv_back.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{

				// finish returns to whichever activity launched this one; nothing is passed back.
				finish();
			}
		});
		ll_feedback.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// An explicit Intent with no extras; this screen stays on the back stack, so
				// pressing back on the feedback screen lands here again.
				startActivity(new Intent().setClass(AboutusActivity.this, FeedBackAcitivity.class));
			}
		});
		ll_guide_page.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
			
				startActivity(new Intent().setClass(AboutusActivity.this, GuidePageActivity.class));
				
			}
		});
	}
}
