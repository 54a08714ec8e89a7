/*
 * Shows neighbor-help posts from a JSON array. Each post has an avatar, author, content and time,
 * an optional image grid, and lists of property-staff replies and ordinary comments that are built
 * as views in code. One shared popup with a text box and send button lets the user comment on the
 * post whose comment label was tapped last. Sending posts the user's name, the text and the post's
 * "no" through VolleyNet with the supplied handler. The adapter registers itself with
 * NeighborListActivity for keyboard-height and close callbacks, and with ZoomImageView for the
 * single tap that closes the full-screen image dialog.
 */
package com.velvovex.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.activity.NeighborListActivity;
import com.velvovex.bluetoothkey.R;
import com.velvovex.net.ImageLoaderUtil;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.GetPhone;
import com.velvovex.util.RoundRectImageView;
import com.velvovex.view.MyGridView;
import com.velvovex.view.ZoomImageView;
import com.velvovex.view.ZoomViewPager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams") public class  NeighborHelpListAdapter extends BaseAdapter implements NeighborListActivity.GetHeight,NeighborListActivity.Closeinput,ZoomImageView.OnSingleTouchListener{
	private LayoutInflater inflater;
	private JSONArray data=new JSONArray();
	/**
	 * One popup shared by every row, built by setpop in the constructor.
	 */
	private PopupWindow pop=null;
	/**
	 * Stays false until height() first shows the popup; comment taps reopen the popup only after
	 * that.
	 */
	private boolean popflag=false;
	private Context context;
	private Handler handler;
	private EditText et_comment;
	private Button bt_send;
	/**
	 * Index into data of the post that the next sent comment belongs to. A comment tap writes it
	 * and the send button reads it.
	 */
	private int no=0;
	/**
	 * The full-screen image dialog opened from a grid tap; onSingTouch dismisses it.
	 */
	private Dialog dialog=null;
	/**
	 * Read once at construction through GetPhone and sent as comment_person.
	 */
	private String name;
	/**
	 * Anchor for showAtLocation; its context is also used to hide the keyboard after sending.
	 */
	private View view;
	/**
	 * Last offset passed to height(), used as the popup's y distance from the bottom.
	 */
	private int height;
	public JSONArray getData() {
		return data;
	}
	public void setData(JSONArray data) {
		this.data = data;
	}
	public NeighborHelpListAdapter(Context context,View view,Handler handler){
		this.handler=handler;
		this.view=view;
		ZoomImageView.setOnSingleTouchListener(this);
		NeighborListActivity.setCloseinput(this);
		NeighborListActivity.setGetHeight(this);
		inflater=LayoutInflater.from(context);
		this.context=context;
		GetPhone gp=new GetPhone();
		name=gp.getName(context);
		// Runs last because it needs inflater and context, which are assigned above.
		setpop();
	}
	
	private void setpop(){
		View contentView=inflater.inflate(R.layout.public_content, null);
		// focusable=true lets the EditText inside the popup take input. A background drawable is
		// set together with outside-touchable so that taps outside the popup close it.
		pop=new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		et_comment=(EditText) contentView.findViewById(R.id.et_content);
		bt_send=(Button) contentView.findViewById(R.id.bt_send);
		pop.setFocusable(true);
		pop.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_pop_comment));
		pop.setOutsideTouchable(true);
		bt_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty text only shows a toast ("content is empty"). The keyboard is hidden below
				// in both cases.
				if(et_comment.getText().toString().isEmpty()){
					Toast.makeText(context, "内容为空", Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject postdata=new JSONObject();
						postdata.put("comment_person", name);
						postdata.put("comment_content", et_comment.getText().toString());
						// The post number comes from whatever entry sits at index no at send time.
						// If setData swapped the array after the tap, the comment goes to the post
						// now at that index. An exception skips the dismiss, so the popup stays
						// open. The text is not cleared here; only close() clears it.
						postdata.put("neighbor_no", data.getJSONObject(no).getJSONObject("neighbor_help").getString("no"));
						VolleyNet.loadRequest(context, handler, postdata, Action.NEIGHBORCOMMENT);
						pop.dismiss();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				//隐藏虚拟键盘
				InputMethodManager imm=(InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm.isActive())
				{
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
				}
			}
		});
	}
	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("ViewHolder") @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every row is inflated fresh, because reply and comment views are appended with addView;
		// a recycled row would pile up entries from earlier posts.
		final ViewHolder viewHolder = new ViewHolder();
		convertView=inflater.inflate(R.layout.neighbor_list_content, null);
		viewHolder.iv_img=(RoundRectImageView) convertView.findViewById(R.id.iv_repair_img);
		viewHolder.tv_name=(TextView) convertView.findViewById(R.id.tv_user_name);
		viewHolder.tv_content=(TextView) convertView.findViewById(R.id.tv_content);
		viewHolder.tv_time=(TextView) convertView.findViewById(R.id.tv_time);
		viewHolder.tv_comment=(TextView)convertView.findViewById(R.id.tv_comment);
		viewHolder.gv_img=(MyGridView) convertView.findViewById(R.id.gv_phone);
		viewHolder.ll_admin_comment=(LinearLayout) convertView.findViewById(R.id.ll_admincomment);
		viewHolder.ll_comment=(LinearLayout) convertView.findViewById(R.id.ll_comment);
		viewHolder.tv_comment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The keyboard toggle is posted with zero delay, so it runs on a later pass of the
				// message loop, after this click. no is set even when the popup is not shown yet.
				final InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				new Handler().postDelayed(new Runnable() {
					@Override
				    public void run() {
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				    }
				},0);
				if (popflag) {
					pop.showAtLocation(view, Gravity.BOTTOM, 0, height);
				}
				no=position;
			}
		});
		try {
			// Each entry needs a "neighbor_help" object and "comment" and "adminComment" arrays.
			// If any is missing, the exception fires before any text is set and the row stays as
			// inflated.
			JSONObject repair=data.getJSONObject(position).getJSONObject("neighbor_help");
			JSONArray comment=data.getJSONObject(position).getJSONArray("comment");
			JSONArray adminComment=data.getJSONObject(position).getJSONArray("adminComment");
			ImageLoaderUtil.circleImageLoader(viewHolder.iv_img, repair.getString("img"));
			viewHolder.tv_name.setText(repair.getString("name"));
			viewHolder.tv_content.setText(repair.getString("content"));
			// Keeps the first 19 characters, so "YYYY-MM-DD HH:MM:SS.s" becomes "YYYY-MM-DD
			// HH:MM:SS". A shorter string throws, which ends filling for this row.
			viewHolder.tv_time.setText(repair.getString("neighbor_help_time").substring(0,19));
			// The grid is shown and wired only when the post has images; otherwise it keeps its
			// visibility from the layout.
			if (repair.getJSONArray("repair_img").length()>0) {
				viewHolder.gv_img.setVisibility(View.VISIBLE);
				RepairGridViewAdapter adapter=new RepairGridViewAdapter(context);
				adapter.setData(repair.getJSONArray("repair_img"));
				viewHolder.gv_img.setAdapter(adapter);
				viewHolder.gv_img.setSelector(R.drawable.select_gridview_repair);
				viewHolder.gv_img.setOnTouchInvalidPositionListener(new MyGridView.OnTouchInvalidPositionListener() {
					
					@Override
					public boolean onTouchInvalidPosition(int motionEvent) {
						return false;
					}
				});
				final JSONArray url = repair.getJSONArray("repair_img");
				viewHolder.gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
						// A new dialog is made on each tap and kept in the field so that
						// onSingTouch can dismiss it.
						dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar);
						dialog.setContentView(R.layout.yf_dialog_view_pager);
						ZoomViewPager zvp = (ZoomViewPager)dialog.findViewById(R.id.zoomViewPager);
						final TextView pageCount = (TextView)dialog.findViewById(R.id.tv_page_count);
						CommonPagerAdapter<String> adapter = new CommonPagerAdapter<String>(url) {
							@Override
							public View instantiateItem(ViewGroup container, int position) {
								ZoomImageView zoomImageView = new ZoomImageView(container.getContext());
								LayoutParams imageViewParams = new LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);
								zoomImageView.setLayoutParams(imageViewParams);
								// Stays null if url has no string at this index, and that null is
								// what goes to the loader.
								String imageUrl = null;
								try {
									imageUrl = url.getString(position);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								ImageLoaderUtil.imageloader(zoomImageView, imageUrl);
								container.addView(zoomImageView);
								return zoomImageView;
							}
						};
						zvp.setAdapter(adapter);
						zvp.setCurrentItem(position);
						// Opening the third of five images shows "3 / 5"; the page listener keeps
						// the counter current while swiping.
						pageCount.setText(String.valueOf(position+1)+" / "+url.length());
						zvp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							@Override
							public void onPageSelected(int po) {
								int pages=url.length();
								if (pages>0) {
									pageCount.setText(String.valueOf(po+1)+" / "+pages);
								}
								
							}

							@Override
							public void onPageScrolled(int arg0, float arg1, int arg2) {

							}

							@Override
							public void onPageScrollStateChanged(int arg0) {
								// 此方法是在状态改变的时候调用
							}
						});
						dialog.show();
					}
				});
			}
			//物业回复
			for (int i = 0; i < adminComment.length(); i++) {
				LinearLayout ll=new LinearLayout(context);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				TextView tv_name=new TextView(context);
				TextView tv_wuye=new TextView(context);
				TextView tv_time=new TextView(context);
				tv_name.setTextSize(13);
				tv_wuye.setTextSize(12);
				tv_time.setTextSize(11);
				LayoutParams layoutparams1=new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				LayoutParams layoutparams2=new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				layoutparams1.leftMargin=20;
				layoutparams1.topMargin=20;
				layoutparams1.bottomMargin=10;
				tv_name.setGravity(Gravity.START);
				layoutparams2.leftMargin=20;
				layoutparams2.topMargin=20;
				layoutparams2.bottomMargin=10;
				tv_wuye.setGravity(Gravity.START);
				ll.addView(tv_name, layoutparams1);
				ll.addView(tv_wuye, layoutparams2);
				tv_name.setText(adminComment.getJSONObject(i).getString("admin_comment_person"));
				tv_name.setTextColor(context.getResources().getColor(R.color.dark_gray));
				tv_wuye.setText("物业");
				tv_wuye.setTextColor(context.getResources().getColor(R.color.wuye));
				tv_wuye.setBackgroundResource(R.drawable.shape_wuye);
				LayoutParams layoutParams=new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				viewHolder.ll_admin_comment.addView(ll, layoutParams);

				TextView tv=new TextView(context);
				tv.setLayoutParams(new LayoutParams(10, 10));
				LayoutParams layoutParams2=new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				layoutParams2.leftMargin=20;
				layoutParams2.bottomMargin=10;
				tv.setTextSize(12);
				tv.setText(adminComment.getJSONObject(i).getString("admin_comment_content"));
				viewHolder.ll_admin_comment.addView(tv, layoutParams2);

				LayoutParams layoutParams3=new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				layoutParams3.bottomMargin=10;
				layoutParams3.leftMargin=20;
				// Same 19-character trim. A short value throws, which keeps the replies added so
				// far and skips every ordinary comment.
				tv_time.setText(adminComment.getJSONObject(i).getString("admin_comment_time").substring(0,19));
				tv_time.setTextColor(context.getResources().getColor(R.color.dark_gray));
				viewHolder.ll_admin_comment.addView(tv_time, layoutParams3);
				TextView linerview =new TextView(context);
				linerview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
				linerview.setBackgroundColor(context.getResources().getColor(R.color.gray));
				if (i!=adminComment.length()-1) {
					viewHolder.ll_admin_comment.addView(linerview);
				}
			}
			//普通评论
			for (int i = 0; i < comment.length(); i++) {
				LinearLayout ll=new LinearLayout(context);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				TextView tv_name=new TextView(context);
				TextView tv_content=new TextView(context);
				tv_name.setTextSize(12);
				tv_content.setTextSize(12);
				LayoutParams layoutparams1=new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				LayoutParams layoutparams2=new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				layoutparams2.bottomMargin=10;
				layoutparams2.rightMargin=20;
				layoutparams2.gravity=Gravity.END;
				tv_content.setGravity(Gravity.START);
				layoutparams1.gravity=Gravity.START;
				layoutparams1.leftMargin=20;
				layoutparams1.topMargin=20;
				layoutparams1.bottomMargin=10;
				tv_name.setGravity(Gravity.START);
				ll.addView(tv_name, layoutparams1);
				ll.addView(tv_content, layoutparams2);
				tv_content.setText(comment.getJSONObject(i).getString("comment_content"));
				tv_name.setText(comment.getJSONObject(i).getString("comment_person")+":");
				tv_name.setTextColor(context.getResources().getColor(R.color.dark_gray));
				LayoutParams layoutParams=new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				layoutParams.topMargin=20;
				viewHolder.ll_comment.addView(ll, layoutParams);
				TextView linerview =new TextView(context);
				linerview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
				linerview.setBackgroundColor(context.getResources().getColor(R.color.gray));
				if (i!=comment.length()-1) {
					viewHolder.ll_comment.addView(linerview);
				}
			}
		} catch (Exception e) {
			// Any failure stops filling, and the row is still returned with whatever was added
			// before the failure.
			e.printStackTrace();
		}
		
		return convertView;
	}

	class ViewHolder{
		RoundRectImageView iv_img;
		TextView tv_name,
					tv_content,
					tv_time,
					tv_comment;
		MyGridView gv_img;
		LinearLayout ll_admin_comment,ll_comment;
	}
	@Override
	public void height(int height) {
		// Every call stores the offset, but only the first call shows the popup and sets popflag;
		// later offsets apply on the next comment tap.
		this.height=height;
		if (!popflag) {
			pop.showAtLocation(view, Gravity.BOTTOM, 0, height);
			popflag=true;
		}
	}
	@Override
	public void close() {
		// Dismisses the popup and clears the text box; this is the only place the text is cleared.
		pop.dismiss();
		et_comment.setText("");
	}
	@Override
	public void onSingTouch() {
					// Closes the image dialog opened from the grid and drops the reference.
					dialog.dismiss();
					dialog = null;
	}
}
