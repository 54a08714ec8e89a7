/*
 * Renders a list of repair reports from a JSON array, each row showing the report, its attached
 * images and two threads of replies, and drives one comment popup shared by every row. The
 * activity reports a height through height(int), which opens the popup the first time and enables
 * it for later comment taps. Tapping a row's comment label records that row in no, and the send
 * button posts the typed text with that row's repair number through VolleyNet. Tapping an attached
 * image opens a full-screen pager dialog, which onSingTouch closes. close() hides the popup and
 * clears its text.
 */
package com.velvovex.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.activity.RepairListActivity;
import com.velvovex.activity.RepairListActivity.Closeinput;
import com.velvovex.activity.RepairListActivity.GetHeight;
import com.velvovex.bluetoothkey.R;
import com.velvovex.net.ImageLoaderUtil;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.GetPhone;
import com.velvovex.util.RoundRectImageView;
import com.velvovex.view.MyGridView;
import com.velvovex.view.MyGridView.OnTouchInvalidPositionListener;
import com.velvovex.view.ZoomImageView;
import com.velvovex.view.ZoomImageView.OnSingleTouchListener;
import com.velvovex.view.ZoomViewPager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class RepairListAdapter extends BaseAdapter implements 
                                                      GetHeight,Closeinput,OnSingleTouchListener{
	private LayoutInflater inflater;
	private Context context;
	private JSONArray data  =new JSONArray();
	/**
	 * One popup serves every row; which row it comments on is held in no.
	 */
	private PopupWindow pop =null;
	private EditText et_comment;
	private Button bt_send;
	/**
	 * Vertical offset last reported by the activity, used to place the popup above the bottom
	 * edge.
	 */
	private int height;
	/**
	 * False until the first height() call; comment taps show the popup only once it is true.
	 */
	private boolean popflag =false;
	/**
	 * Row index whose repair number the send button posts; set by each comment tap and 0 until the
	 * first one.
	 */
	private int no=0;
	/**
	 * Image viewer opened by the last grid tap; onSingTouch dismisses it and resets it to null.
	 */
	private Dialog dialog =null;
	/**
	 * Anchor for the popup and source of the context used to hide the keyboard; local variables
	 * named view in setpop and getView shadow this field.
	 */
	private View view;
	/**
	 * Handed to VolleyNet with each comment request.
	 */
	private Handler handler;
	private String name;
	
	public JSONArray getData() {
		return data;
	}
	public void setData(JSONArray data) {
		this.data = data;
	}

	/**
	 * Registers this instance with ZoomImageView and RepairListActivity through static setters,
	 * reads the poster name once and builds the popup; context must be assigned before setpop
	 * because setpop reads resources from it.
	 */
	public RepairListAdapter(Context context,View view,Handler handler){
		this.handler =handler;
		this.view =view;
		ZoomImageView.setOnSingleTouchListener(this);
		RepairListActivity.setCloseinput(this);
		RepairListActivity.setGetHeight(this);
		inflater =LayoutInflater.from(context);
		this.context =context;
		GetPhone phone =new GetPhone();
		name =phone.getName(context);
		setpop();
	}

	/**
	 * Builds the comment popup once; its EditText and send button are kept in fields so close()
	 * and the click handler can reach them.
	 */
	private void setpop(){
		View view =inflater.inflate(R.layout.public_content,null);
		pop =new PopupWindow(view,LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT, true);
		et_comment =(EditText)view.findViewById(R.id.et_content);
		bt_send =(Button)view.findViewById(R.id.bt_send);
		pop.setFocusable(true);
		pop.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_pop_comment));
		pop.setOutsideTouchable(true);
		//设置评论点击事件
		bt_send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Whitespace-only input counts as empty and is not sent, but the keyboard is still
				// hidden afterwards.
				if(et_comment.getText().toString().trim().isEmpty()){
					Toast.makeText(context, "内容为空", Toast.LENGTH_SHORT).show();
				}else{
					try{
						//设置参数
						JSONObject postdata =new JSONObject();
						postdata.put("comment_person",name);
						postdata.put("comment_content",et_comment.getText().toString());
						// The repair number comes from row no, the row whose comment label was
						// tapped last; a missing key throws, is logged, and leaves the popup open.
						postdata.put("repair_no",data.getJSONObject(no).getJSONObject("repair").getString("no"));
						//发送评论
						VolleyNet.loadRequest(context, handler, postdata,Action.REPAIRCOMMENT);
						// The popup is dismissed only after the request is handed to VolleyNet;
						// the typed text is kept here and cleared only in close().
						pop.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				
				//收起键盘
				InputMethodManager imm =(InputMethodManager)RepairListAdapter.this.view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				  // Runs after either branch, using the tapped button's window token.
				  if (imm.isActive()) {
		                  imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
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
	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not used, so the two comment
		// containers start empty and the views appended below never carry over from another
		// position.
		ViewHolder viewHolder =new ViewHolder();
		View view =inflater.inflate(R.layout.repair_list_content, null);
			viewHolder.iv_img =(RoundRectImageView)view.findViewById(R.id.iv_repair_img);
			viewHolder.tv_name =(TextView)view.findViewById(R.id.tv_user_name);
			viewHolder.tv_state =(TextView)view.findViewById(R.id.tv_state);
			viewHolder.tv_content =(TextView)view.findViewById(R.id.tv_content);
			viewHolder.tv_time =(TextView)view.findViewById(R.id.tv_time);
			viewHolder.tv_comment =(TextView)view.findViewById(R.id.tv_comment);
			viewHolder.gv_img =(MyGridView)view.findViewById(R.id.gv_phone);
			viewHolder.ll_admin_comment =(LinearLayout)view.findViewById(R.id.ll_admincomment);
			viewHolder.ll_comment = (LinearLayout)view.findViewById(R.id.ll_comment);
			
			//编辑评论点击响应事件
		 viewHolder.tv_comment.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(final View v) {
				final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
				//延迟弹出输入法框
				Handler handler =new Handler();
				// Posting with zero delay runs the keyboard toggle after this click handler
				// returns, on the thread where the Handler was created.
				handler.postDelayed(new Runnable() {			
					@Override
					public void run() {
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						
					}
				}, 0);
						
				// Before the activity has reported a height, a tap only toggles the keyboard and
				// records the row; the popup stays hidden.
				if(popflag==true){					
					pop.showAtLocation(RepairListAdapter.this.view, Gravity.BOTTOM, 0, height);					
				}
				// Later sends post against this row's repair number.
				no =position;			
			}
		});
		try {
			// Each entry must hold a repair object plus comment and adminComment arrays; a missing
			// one throws, and the catch at the end leaves the row partly filled.
			JSONObject repair =data.getJSONObject(position).getJSONObject("repair");
			JSONArray comment =data.getJSONObject(position).getJSONArray("comment");
			JSONArray admin =data.getJSONObject(position).getJSONArray("adminComment");
			ImageLoaderUtil.circleImageLoader(viewHolder.iv_img,repair.getString("img"));
			viewHolder.tv_name.setText(repair.getString("name"));
			viewHolder.tv_content.setText(repair.getString("content"));
			// Keeps the first 19 characters of the time string, so a 23-character value is cut to
			// 19; a shorter value throws StringIndexOutOfBoundsException, which the catch at the
			// end handles.
			viewHolder.tv_time.setText(repair.getString("repair_time").substring(0,19));
			// Only the state string "1" gets the resolved label and colors; any other value is
			// shown as unresolved.
			if("1".equals(repair.getString("state"))){
				viewHolder.tv_state.setBackground(context.getResources().getDrawable(R.drawable.shape_repair_state));
				viewHolder.tv_state.setText("已解决");
				viewHolder.tv_state.setTextColor(context.getResources().getColor(R.color.repair_state));
			}else{
				viewHolder.tv_state.setBackground(context.getResources().getDrawable(R.drawable.shape_repair_stateed));
				viewHolder.tv_state.setText("未解决");
				viewHolder.tv_state.setTextColor(context.getResources().getColor(R.color.dark_red));
			}
			JSONArray img =repair.getJSONArray("repair_img");
			// With no images the grid keeps its layout visibility; only a non-empty array makes it
			// visible and gives it an adapter.
			if(img.length()>0){
				viewHolder.gv_img.setVisibility(View.VISIBLE);	
				RepairGridViewAdapter adapter =new RepairGridViewAdapter(context);
				adapter.setData(repair.getJSONArray("repair_img"));
				viewHolder.gv_img.setAdapter(adapter);
				viewHolder.gv_img.setSelector(R.drawable.select_gridview_repair);
				// Answers false to every touch reported at an invalid grid position.
				viewHolder.gv_img.setOnTouchInvalidPositionListener(new OnTouchInvalidPositionListener() {			
					@Override
					public boolean onTouchInvalidPosition(int motionEvent) {				
						return false;
					}
				});
				// A final copy of the image array, captured by the click listener and the pager
				// adapter.
				final JSONArray url =repair.getJSONArray("repair_img");
				viewHolder.gv_img.setOnItemClickListener(new OnItemClickListener() {				
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int position,
							long id) {
						// A new full-screen dialog is built on each tap and stored in the field so
						// that onSingTouch can dismiss it.
						dialog =new Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar);
						dialog.setContentView(R.layout.yf_dialog_view_pager);
						ZoomViewPager zvp = (ZoomViewPager) dialog.findViewById(R.id.zoomViewPager);
						final TextView pageCount = (TextView) dialog.findViewById(R.id.tv_page_count);
						// Each page creates a ZoomImageView, loads the string at its position and
						// adds the view to the container; a bad entry is logged and null is passed
						// to the loader.
						CommonPagerAdapter<String> adapter =new CommonPagerAdapter<String>(url){
							@Override
							public View instantiateItem(ViewGroup container, int position) {
								ZoomImageView zoomImageView = new ZoomImageView(container.getContext());
								zoomImageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
								String imageUrl =null;
								try {
									imageUrl=url.getString(position);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								ImageLoaderUtil.imageloader(zoomImageView,imageUrl);						
								container.addView(zoomImageView);
								return zoomImageView;
							}
						};
						// 设置适配器
						zvp.setAdapter(adapter);
						// Opens the pager on the tapped image: tapping the third of five images
						// selects page index 2 and sets the counter to "3 / 5".
						zvp.setCurrentItem(position);
						// 根据当前页面位置更新页面计数TextView
						pageCount.setText((position + 1) + " / " + url.length());
						zvp.addOnPageChangeListener(new OnPageChangeListener() {
							@Override
							public void onPageSelected(int position) {
								// 获取jsonArray的长度
								int pages = url.length();
								// Here position is the newly selected page, and the counter
								// changes only while the array is non-empty.
								if (pages > 0) {
									pageCount.setText((position + 1) + " / " + pages);
								}
							}
							@Override
							public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
							}
										
							@Override
							public void onPageScrollStateChanged(int state) {
								
							}
						});
						dialog.show();
					}
				});
			}			
					
			  //管理员评论
			  for(int i=0;i<admin.length();i++){
				  // Each admin reply appends to the admin container a name row with a fixed tag,
				  // then the content, the time and, between replies, a divider.
				  LinearLayout ll_li =new LinearLayout(context);
				  ll_li.setOrientation(LinearLayout.HORIZONTAL);
				  TextView comment_name =new TextView(context);
				  TextView comment_wuye =new TextView(context);
				  TextView comment_time =new TextView(context);
				  comment_name.setTextSize(13);
				  comment_wuye.setTextSize(12);
				  comment_time.setTextSize(11);
				  LayoutParams comment_name_lp =new LayoutParams(new android.view.ViewGroup.LayoutParams( 
						  LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
				  LayoutParams comment_wuye_lp =new LayoutParams(new android.view.ViewGroup.LayoutParams(
				  LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
				  comment_name_lp.leftMargin =20;comment_name_lp.topMargin =20;comment_name_lp.bottomMargin =10;
				  comment_name.setGravity(Gravity.START);
				  comment_wuye_lp.leftMargin =20;comment_wuye_lp.topMargin =20;comment_wuye_lp.bottomMargin =10;
				  comment_wuye.setGravity(Gravity.START);
				  ll_li.addView(comment_name,comment_name_lp);
				  ll_li.addView(comment_wuye,comment_wuye_lp);
				  //评论人
				  comment_name.setText(admin.getJSONObject(i).getString("admin_comment_person"));
				  comment_name.setTextColor(context.getResources().getColor(R.color.dark_gray));
				  comment_wuye.setText("物业");
				  comment_wuye.setTextColor(context.getResources().getColor(R.color.wuye));
				  comment_wuye.setBackgroundResource(R.drawable.shape_wuye);

				  LayoutParams lp =new LayoutParams(new android.view.ViewGroup.LayoutParams(	
						  LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
				  viewHolder.ll_admin_comment.addView(ll_li,lp);
				  //评论内容
				  TextView comment_col =new TextView(context);
				  // These 10 by 10 params are replaced by lp_col when the view is added below.
				  comment_col.setLayoutParams(new LayoutParams(10,10));
				  LayoutParams lp_col =new LayoutParams(new android.view.ViewGroup.LayoutParams(
						  LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
				  lp_col.leftMargin =20;
				  lp_col.bottomMargin =10;
				  comment_col.setTextSize(13);
				  comment_col.setText(admin.getJSONObject(i).getString("admin_comment_content"));
				  viewHolder.ll_admin_comment.addView(comment_col,lp_col);
				  
				  //时间
				  LayoutParams time_lp =new LayoutParams(new android.view.ViewGroup.LayoutParams(
						  LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
				  time_lp.bottomMargin =10;
				  time_lp.leftMargin =20;
				  // Uses the same 19-character cut as the report time; a shorter value aborts the
				  // rest of the row.
				  comment_time.setText(admin.getJSONObject(i).getString("admin_comment_time").substring(0, 19));
				  comment_time.setTextColor(context.getResources().getColor(R.color.dark_gray));
				  viewHolder.ll_admin_comment.addView(comment_time,time_lp);

				  TextView liner_view =new TextView(context);
				  liner_view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
				  liner_view.setBackgroundColor(context.getResources().getColor(R.color.gray));
				  // Dividers go only between entries, so three replies get two dividers.
				  if(i!=admin.length()-1){
				  viewHolder.ll_admin_comment.addView(liner_view);
				  }
			  }
			  
			  //业主评论
			  for(int i=0;i<comment.length();i++){
				  // An owner reply shows the name with a trailing colon and the reply text side by
				  // side in one row; comment_time holds the text, not a time.
				  LinearLayout ll_li =new LinearLayout(context);
				  ll_li.setOrientation(LinearLayout.HORIZONTAL);
				  TextView comment_name =new TextView(context);
				  TextView comment_time =new TextView(context);
				  comment_name.setTextSize(13);
				  comment_time.setTextSize(13);
				  LayoutParams comment_name_lp =new LayoutParams(new android.view.ViewGroup.LayoutParams( 
						  LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
				  LayoutParams comment_time_lp =new LayoutParams(new android.view.ViewGroup.LayoutParams(
				  LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
				  comment_time_lp.bottomMargin =10;
				  comment_time_lp.rightMargin =20;
				  comment_time_lp.topMargin =20;
				  comment_time_lp.gravity =Gravity.END;
				  comment_time.setGravity(Gravity.START);
				  comment_name_lp.gravity =Gravity.START;
				  comment_name_lp.leftMargin =20;comment_name_lp.topMargin =20;comment_name_lp.bottomMargin =10;
				  comment_name.setGravity(Gravity.START);
				  ll_li.addView(comment_name,comment_name_lp);
				  ll_li.addView(comment_time,comment_time_lp);
				  //评论人
				  comment_time.setText(comment.getJSONObject(i).getString("comment_content"));
				  comment_name.setText(comment.getJSONObject(i).getString("comment_person")+":");
				  comment_name.setTextColor(context.getResources().getColor(R.color.dark_gray));
				  
				  LayoutParams lp =new LayoutParams(new android.view.ViewGroup.LayoutParams(	
						  LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
				  lp.topMargin=20;
				  viewHolder.ll_comment.addView(ll_li,lp);
				  

				  TextView liner_view =new TextView(context);
				  liner_view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
				  liner_view.setBackgroundColor(context.getResources().getColor(R.color.gray));
				  if(i!=comment.length()-1){
				  viewHolder.ll_comment.addView(liner_view);
				  }
			  }
			
			
		} catch (Exception e) {
			
			// Any JSON or string error is logged, and the row is returned with whatever was filled
			// before it.
			e.printStackTrace();
		}
		return view;
	}
	
	class ViewHolder{
		RoundRectImageView iv_img;
		TextView tv_name;
		TextView tv_content;
		TextView tv_time;
		TextView tv_state;
		TextView tv_comment;
		MyGridView gv_img;
		LinearLayout ll_admin_comment,ll_comment;
	}
	@Override
	public void height(int height) {
		this.height =height;
		if(popflag==false){
			pop.showAtLocation(view, Gravity.BOTTOM, 0, height);
			popflag =true;
		}
	}
	@Override
		public void close(){
			pop.dismiss();
			et_comment.setText("");
		}
	@Override
	public void onSingTouch() {
		dialog.dismiss();
		dialog =null;		
	}


}
