/*
 * Runs the home screen: an advert pager, a paged store list with pull-to-refresh, four category
 * shortcuts and a popup for choosing a village. Network replies come back as messages to one
 * Handler made in init(), which fills the pager or replaces or appends to the store list by
 * message code, so init() must run before any request is sent. The popup list comes from the local
 * addr table. Choosing a row writes it into the user table and tells the static SelectVillage
 * listener. The view tree is built once and reused on later onCreateView calls.
 */
package com.velvovex.fragment;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvovex.activity.BiteActivity;
import com.velvovex.activity.FastBreakActivity;
import com.velvovex.activity.FindStoreActivity;
import com.velvovex.activity.LunchActivity;
import com.velvovex.activity.SelectVillageActivity;
import com.velvovex.activity.TeaActivity;
import com.velvovex.adapter.MainAdvertPageAdapter;
import com.velvovex.adapter.PopAdapter;
import com.velvovex.adapter.StoreAdaptered;
import com.velvovex.bluetoothkey.R;
import com.velvovex.db.DbHelper;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.GetUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filename:MainFragment
 * 
 * @Description: 主界面的fragment.
 */
@SuppressLint({ "HandlerLeak", "InflateParams" })
public class MainFragment extends Fragment implements SelectVillageActivity.MeSelectVillage{
	// view is the top section with the pager and category buttons, and the store adapter also gets
	// it; contentView is the popup's layout.
	private View view, contentView;
	private View fragmentview;
	private ImageView find;
	private TextView tv_spinner_text;
	private PullToRefreshListView listview;
	private LinearLayout linearLayout, fastbreak, lunch, tea, bite;
	private ViewPager viewpage;
	private DisplayMetrics displayMetrics;
	// One inflated page per advert, built only the first time the pager is set up and reused after
	// that.
	ArrayList<View> viewContainter = new ArrayList<View>();
	private JSONArray viewPage_Data;
	// Index 0 always holds a plain string marker, and store JSON objects follow it, so a store's
	// list index is one more than its place in the server pages.
	private JSONArray listData ;
	private Handler handler;
	// Next store page to request. It starts at 1 and goes up by one after each page that loads.
	private int current=1;
	private String city,area,village;
	private int currentPosition;
	// One indicator dot per advert; the selected advert's dot gets the select drawable.
	private ImageButton tips[];
	private PopupWindow popupWindow;
	private int popheight = 0;
	private int popwight = 0;
	private StoreAdaptered storeadapter;
	private ListView popListview;
	// One JSON object per addr row, in cursor order, so a popup row's position is its index here.
	private JSONArray popData;
	// Thread that posts LOOP every 3 s, started in initViewPage and interrupted in onDestroy.
	private Thread advertTimer;

	// Static, so one listener is shared by every instance; it gets the popup row position after a
	// village is chosen.
	public static SelectVillage selectVillage;
	public interface SelectVillage{
		void select(int index);
	}
	
	public static SelectVillage getSelectVillage() {
		return selectVillage;
	}

	public static void setSelectVillage(SelectVillage selectVillage) {
		MainFragment.selectVillage = selectVillage;
	}

	// Both arrays are made here, before any view exists, because init() and showVillage() add to
	// them straight away.
	public MainFragment() {
		listData = new JSONArray();
		popData = new JSONArray();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The null check means inflation, the first requests and the database reads happen once
		// per instance; later calls return the same view tree.
		if (fragmentview == null) {
			fragmentview = inflater.inflate(R.layout.main_fragment, container,
					false);
			view = inflater.inflate(R.layout.main_top_view, null);
			contentView = inflater.inflate(R.layout.popupwindow_content, null);
			// init() comes first: the requests below pass its handler, and showVillageText() sets
			// text on the TextView it looks up.
			init();
			postdata();
			postStoreData();
			showVillage();
			showPopupWindow();
			showVillageText();
			// Registers this fragment so the activity can call meSelect and update the village
			// label.
			SelectVillageActivity.setMeSelectVillage("1", this);
		}
		return fragmentview;
	}
	
	private void init() {
		//用于标记商店位置
		listData.put("velvovex");
		
		// Cached once here; only postdata and postStoreData use these copies, while the pull
		// handlers read GetUser again each time.
		city=new GetUser().getCity(getActivity());
		area=new GetUser().getArea(getActivity());
		village=new GetUser().getVillage(getActivity());
		find = (ImageView) fragmentview.findViewById(R.id.iv_find);
		tv_spinner_text = (TextView) fragmentview
				.findViewById(R.id.tv_spinner_text);
		
		viewpage = (ViewPager) view.findViewById(R.id.viewpager);
		listview = (PullToRefreshListView) fragmentview.findViewById(R.id.lv_store);
		// BOTH enables pull-down (reload page 1) and pull-up (load the next page).
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		displayMetrics = new DisplayMetrics();

		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		// Screen size in pixels; showPopupWindow() uses it to size the popup.
		popwight = displayMetrics.widthPixels;
		popheight = displayMetrics.heightPixels;
		popListview = (ListView) contentView
				.findViewById(R.id.lv_village_list);
		// Made on the main thread, so every reply and timer tick is handled there and may touch
		// views; msg.obj is always read as a JSONObject holding an integer "result" and a "data"
		// array.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// LOOP comes from the advert timer and only moves the pager one page on.
				if (Action.LOOP == msg.what) {

					viewpage.setCurrentItem(viewpage.getCurrentItem() + 1);

				}else{
					try {
						
						if (Action.MAINADVERT == msg.what) {

							viewPage_Data = ((JSONObject) msg.obj).getJSONArray("data");
							// no advert, no pager to turn
							if (viewPage_Data.length() > 0) {
								initViewPage();
							}

						}else if(Action.STORELIST==msg.what){
							// A result of 1 means a page came back. Anything else shows a
							// bottom-of-list toast and leaves current and the list as they are.
							if (1 == ((JSONObject) msg.obj).getInt("result")) {
								
								// After the first load of page 1, current becomes 2, so the next
								// pull-up asks for page 2.
								current++;
								JSONArray data=((JSONObject) msg.obj).getJSONArray("data");
								for (int i = 0; i < data.length(); i++) {
									listData.put(data.getJSONObject(i));		
								}
								storeadapter.setData(listData);
								storeadapter.notifyDataSetChanged();
							}else {
								Toast.makeText(getActivity(), "到底了", Toast.LENGTH_SHORT).show();
								
							}
						}else if(Action.REFRESH==msg.what){
							// Otherwise the toast says the village has no stores, and the old list
							// stays on screen.
							if (1 == ((JSONObject) msg.obj).getInt("result")) {
								
								// Page 1 has just been loaded, so the next pull-up must ask for
								// page 2 whatever current was before.
								current=2;
								JSONArray data=((JSONObject) msg.obj).getJSONArray("data");
								
								// Rebuilds the array with the marker at index 0 again, so the
								// adapter's layout with the marker first still holds after a
								// refresh.
								listData = new JSONArray();
								listData.put("velvovex");
								
								for (int i = 0; i < data.length(); i++) {
									listData.put(data.getJSONObject(i));		
								}
								
								storeadapter.setData(listData);
								storeadapter.notifyDataSetChanged();
								
							}else{
								
								Toast.makeText(getActivity(), "您所在的小区暂无入驻的商店", Toast.LENGTH_SHORT).show();
							}
							
							// Runs on both outcomes, so the refresh spinner stops even when no
							// stores come back.
							listview.onRefreshComplete();
						}else if(Action.LOAD==msg.what){
							if (1 == ((JSONObject) msg.obj).getInt("result")) {
								
								current++;
								JSONArray data=((JSONObject) msg.obj).getJSONArray("data");
								for (int i = 0; i < data.length(); i++) {
									listData.put(data.getJSONObject(i));		
								}
								
								storeadapter.setData(listData);								
								storeadapter.notifyDataSetChanged();
							}else{
								Toast.makeText(getActivity(), "到底了", Toast.LENGTH_SHORT).show();
							}
							// As in REFRESH, the pull-up spinner is stopped whether or not a page
							// arrived.
							listview.onRefreshComplete();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		
		find.setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					startActivity(
							new Intent().setClass(getActivity(), 
							FindStoreActivity.class));
				}
			}
		);
		
		
		
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down asks for page 1 again, and the REFRESH branch of the handler then
				// replaces the list instead of appending and restarts the count.
				JSONObject postjsondata = new JSONObject();
				try {
					postjsondata.put("city",new GetUser().getCity(getActivity()));
					postjsondata.put("area",new GetUser().getArea(getActivity()));
					postjsondata.put("village",new GetUser().getVillage(getActivity()));
					postjsondata.put("page", 1);
					VolleyNet.loadRequestAction(getActivity(), handler, postjsondata,Action.STORELIST, Action.REFRESH);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				 
				JSONObject postjsondata = new JSONObject();
				try {
					postjsondata.put("city",new GetUser().getCity(getActivity()));
					postjsondata.put("area",new GetUser().getArea(getActivity()));
					postjsondata.put("village",new GetUser().getVillage(getActivity()));
					// current is the next page not yet loaded; for example, after pages 1 and 2 it
					// is 3.
					postjsondata.put("page", current);
					// LOAD matches the handler branch that appends the next page to the current
					// list.
					VolleyNet.loadRequestAction(getActivity(), handler, postjsondata,Action.STORELIST, Action.LOAD);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		
		// The adapter holds listData. Because REFRESH makes a new array, the handler passes it to
		// setData again each time instead of relying on this first one.
		storeadapter = new StoreAdaptered(getActivity(),view);
		storeadapter.setData(listData);
		listview.setAdapter(storeadapter);
	
		fastbreak = (LinearLayout) view.findViewById(R.id.lt_fastbreak);
		lunch = (LinearLayout) view.findViewById(R.id.lt_lunch);
		tea = (LinearLayout) view.findViewById(R.id.lt_tea);
		bite = (LinearLayout) view.findViewById(R.id.lt_bite);
		
		
		listview.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long id) {
				}
			}
		);
 

		fastbreak.setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					startActivity(
							new Intent().setClass(getActivity(), 
							FastBreakActivity.class));
				}
			}
		);
		
		tea.setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					startActivity(
							new Intent().setClass(getActivity(),
							TeaActivity.class));
				}
			}
		);
		
		lunch.setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					startActivity(
							new Intent().setClass(getActivity(), 
							LunchActivity.class));
					
				}
			}
		);
		
		bite.setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					startActivity(
							new Intent().setClass(getActivity(), 
							BiteActivity.class));
					
				}
			}
		);
		
		
		tv_spinner_text.setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the village popup and dims the store list until it is dismissed.
					popupWindow.showAsDropDown(tv_spinner_text);
					listview.setAlpha(0.5f);
				}
			}
		);
		
		popListview.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						// popData and the popup list share order, so position picks the matching
						// addr row.
						tv_spinner_text.setText(popData.getJSONObject(position).getString("village"));
						popupWindow.dismiss();
						// Saves the chosen address into the user table before the listener is
						// told.
						updateVillage(popData.getJSONObject(position));
						if (selectVillage!=null) {
							selectVillage.select(position);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				
				
			}
		);
	}

	// Asks for the advert data; the handler's MAINADVERT branch builds the pager from the reply.
	private void postdata() {
		JSONObject postjsondata = new JSONObject();
		try {
			postjsondata.put("city", city);
			postjsondata.put("area", area);
			postjsondata.put("village", village);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Unlike the store requests, this one is sent even if building the JSON failed.
		VolleyNet.loadRequest(getActivity(), handler, postjsondata, Action.MAINADVERT);
	}
	
	// Asks for the first store page; the STORELIST branch appends it after the marker.
	private void postStoreData(){
		JSONObject postjsondata = new JSONObject();
		try {
			postjsondata.put("city", city);
			postjsondata.put("area", area);
			postjsondata.put("village", village);
			// current is 1 here, because nothing has loaded yet.
			postjsondata.put("page", current);
			VolleyNet.loadRequest(getActivity(), handler, postjsondata, Action.STORELIST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showPopupWindow() {

		// Integer maths with the multiply done first: on a 1080 by 1920 screen the popup is 972
		// wide and 1152 tall. Passing true makes it focusable, so touches outside close it.
		popupWindow = new PopupWindow(contentView, popwight * 9 / 10,
				popheight * 3 / 5, true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.pic_lead1));
		// Restores the full opacity that the spinner label's click lowered to 0.5, however the
		// popup was closed.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				listview.setAlpha(1.0f);

			}
		});

	}

	private void initViewPage() {
		// The page views are inflated only when the container is empty; a later call reuses them
		// with the new advert data.
		if (viewContainter.isEmpty()) {
			for (int i = 0; i < viewPage_Data.length(); i++) {
				View pageview = LayoutInflater.from(getActivity()).inflate(
						R.layout.viewpage_content, null);

				viewContainter.add(pageview);
			}
		}
		viewpage.setAdapter(new MainAdvertPageAdapter(viewContainter,viewPage_Data, getActivity()));
		viewpage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				
				currentPosition = position;
				// The pager position can be far above the advert count, so the modulo maps it to a
				// dot; for example, with 3 adverts position 301 lights dot 1.
				setImageBackground(currentPosition % viewPage_Data.length());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		linearLayout = (LinearLayout) view.findViewById(R.id.viewGroup);

		// One dot per advert, added to the viewGroup row in advert order.
		tips = new ImageButton[viewPage_Data.length()];

		for (int i = 0; i < viewPage_Data.length(); i++) {
			ImageButton imageView = new ImageButton(getActivity());
			tips[i] = imageView;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setLayoutParams(new DrawerLayout.LayoutParams(10, 10));
		
			// Each dot is 10 by 10 px with 7 px on both sides, so it takes 24 px of the row.
			layoutParams.rightMargin = 7;
			layoutParams.leftMargin = 7;
			layoutParams.height = 10;
			layoutParams.width = 10;
			linearLayout.addView(imageView, layoutParams);
		}
		  // Starts far into the page range so the user can swipe back a long way; with 3 adverts
		  // this is item 300.
		  viewpage.setCurrentItem(viewPage_Data.length()*100);
		  
		 
		  // With 3 adverts, 300 % 3 = 0, so the first dot is lit to match the starting page.
		  setImageBackground(viewPage_Data.length()*100%viewPage_Data.length()); 
		 // 每3秒自动翻到下一页广告, until the fragment is destroyed
		 advertTimer = new Thread(new Runnable() {
				
				@Override
				public void run() {

					while (true) {
						
						try {
							// Sleep throws if the thread is interrupted, including an interrupt
							// made while it was outside sleep, so the loop ends at the next sleep
							// at the latest.
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							return;
						}
						// Only a message is sent; the handler changes the pager on the main
						// thread.
						handler.sendEmptyMessage(Action.LOOP);
					}
				}
			}
			);
		 advertTimer.start();


	}

	private void setImageBackground(int selectItems) {
		// Any index outside 0..tips.length-1 leaves every dot on the plain drawable.
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.select);
				
			} else {
				tips[i].setBackgroundResource(R.drawable.mornal);
			}
		}
	}

	private void showVillage() {

		// Same database name and version as the other two helpers, so all three read and write one
		// store.
		DbHelper dbHelper = new DbHelper(getActivity(),"qingniu", null, 1);
		SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
		String sql = "select * from addr";
		Cursor cursor = dbwrite.rawQuery(sql, null);

		try {

			// Reads every row of addr. An empty table leaves popData empty and the popup list
			// blank.
			while (cursor.moveToNext()) {
				
				JSONObject data=new JSONObject();
				data.put("id",cursor.getString(cursor.getColumnIndex("id")));
				data.put("city",cursor.getString(cursor.getColumnIndex("city")));
				data.put("area",cursor.getString(cursor.getColumnIndex("area")));
				data.put("village",cursor.getString(cursor.getColumnIndex("village")));
				data.put("building",cursor.getString(cursor.getColumnIndex("building")));
				data.put("unit",cursor.getString(cursor.getColumnIndex("unit")));
				data.put("bluetooth_name",cursor.getString(cursor.getColumnIndex("bluetooth_name")));
				data.put("card_num",cursor.getString(cursor.getColumnIndex("card_num")));
				popData.put(data);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The cursor and database are closed after the loop even if a row fails, because the catch
		// only logs.
		cursor.close();

		if (dbwrite != null) {
			dbwrite.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
		// Set after the rows are read, so the adapter sees the full array when first shown.
		PopAdapter popAdapter = new PopAdapter(popData,getActivity());
		popListview.setAdapter(popAdapter);
	}

	private void showVillageText() {

		DbHelper dbHelper = new DbHelper(getActivity(), "qingniu", null, 1);
		SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
		String sql = "select * from user";
		Cursor cursor = dbwrite.rawQuery(sql, null);

		try {

			// Each row overwrites the label, so the last row read wins. With no rows, the label
			// keeps its layout text.
			while (cursor.moveToNext()) {
				//默认会是用户上次退出前所在的小区
				//再进还是该小区
				tv_spinner_text.setText(cursor.getString(cursor.getColumnIndex("village")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();

		if (dbwrite != null) {
			dbwrite.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}
	
	private void updateVillage(JSONObject data){
		
		DbHelper dbHelper = new DbHelper(getActivity(), "qingniu", null, 1);
		SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
		// If any key is missing from data, getString throws before update runs, so no column of
		// the user row is changed.
		ContentValues cv=new ContentValues();
		String[] phones=new String[1];
		try {
			
			cv.put("city", data.getString("city"));
			cv.put("area",data.getString("area"));
			cv.put("village", data.getString("village"));
			cv.put("building",data.getString("building"));
			cv.put("unit",data.getString("unit"));
			cv.put("bluetooth_name", data.getString("bluetooth_name"));
			cv.put("card_num", data.getString("card_num"));
			phones[0]=new GetUser().getPhone(getActivity());
			// Updates only user rows whose phone equals the saved phone. If none match, nothing
			// changes and no error is raised.
			dbwrite.update("user", cv, "phone=?", phones);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (dbwrite != null) {
			dbwrite.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// the advert timer ends with the fragment
		if (advertTimer != null) {
			// Ends the advert loop; the handler receives no more LOOP messages after the thread
			// exits.
			advertTimer.interrupt();
		}
	}

	@Override
	public void meSelect(String villageName){
		
		// The activity calls this when it picks a village; only the label changes here, and no
		// store reload is triggered.
		tv_spinner_text.setText(villageName);
	}
	
}
