/*
 * Lists education entries in a pull-to-refresh list under an advert header, loading pages by city
 * and area. onCreateView inflates the list layout and a separate header layout once, then init
 * builds the adapter and handler before the advert and first page are requested. All replies reach
 * one handler that switches on msg.what: the advert branch sets the header image, and the list
 * branches append to or replace jsondata. page is shared by the request builders and the handler,
 * and it advances only on a successful list reply.
 */
package com.velvovex.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvovex.adapter.EduAdapter;
import com.velvovex.bluetoothkey.R;
import com.velvovex.net.ImageLoaderUtil;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.GetUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"InflateParams","HandlerLeak"})
public class EduFragment extends Fragment
{
	private PullToRefreshListView listview;
	private Handler handler;
	private EduAdapter adapter;
	private View fragmentview;
	private View view;
	// Backing array shared with the adapter; element 0 is the header marker and real entries start
	// at index 1.
	private JSONArray jsondata=new JSONArray();
	private NetworkImageView iv_advert;
	// Next page to request. For example, it starts at 1 and a successful initial EDULIST makes it
	// 2. A pull-up then sends 2, and LOAD success makes it 3. A pull-down resets it to 1, so
	// REFRESH success leaves it at 2.
	private int page=1;
	private String city;
	private String area;
	private String village;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		if (fragmentview==null) 
		{
			fragmentview=inflater.inflate(R.layout.edu_fragment, null);
			view=inflater.inflate(R.layout.edu_fragment_topview, null);
			init();
			postTopView();
			postEduList();
		}
		return fragmentview;
	}
	
	private void init()
	{
		city=new GetUser().getCity(getActivity());
		area=new GetUser().getArea(getActivity());
		village=new GetUser().getVillage(getActivity());
		listview=(PullToRefreshListView)fragmentview.findViewById(R.id.lv_edu_list);
		// first entry stands for the header view
		jsondata.put("examplecorp");
		// The adapter gets the header view and an array that already holds its marker, so the
		// header row shows before any reply arrives.
		adapter=new EduAdapter(getActivity(), view);
		adapter.setData(jsondata);
		listview.setAdapter(adapter);
		iv_advert=(NetworkImageView)view.findViewById(R.id.iv_edu_advert);
		handler=new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
			   super.handleMessage(msg);
			   try 
			   {
				   // EDUADVERT carries the advert; only the first entry's url is shown, and an empty
				   // data array throws into the catch below.
				   if (Action.EDUADVERT==msg.what) 
				   {
				   if (1==((JSONObject)msg.obj).getInt("result")) 
				   {
					   JSONArray advertData=((JSONObject)msg.obj).getJSONArray("data");
                    	 ImageLoaderUtil.imageloader(iv_advert, advertData.getJSONObject(0).getString("url"));
				     }
		           }
				   else if (Action.EDULIST==msg.what) 
				   {
					   if (1==((JSONObject)msg.obj).getInt("result")) 
					   {
						JSONArray data=((JSONObject)msg.obj).getJSONArray("data");
						for (int i = 0; i < data.length(); i++) 
						{
							// Appends to the same array the adapter already holds; a result other
							// than 1 leaves page unchanged and only shows a toast.
							jsondata.put(data.get(i));
						}
						adapter.setData(jsondata);
						adapter.notifyDataSetChanged();
						page++;
					   }else {
						Toast.makeText(getActivity(), "该区域无教育方面信息", Toast.LENGTH_SHORT).show();
					}
				   }else if (Action.REFRESH==msg.what) 
				   {
					   if (1==((JSONObject)msg.obj).getInt("result")) 
					   {
						   JSONArray data=((JSONObject)msg.obj).getJSONArray("data");
						   // A new array replaces the old one. So the header marker is added again
						   // first, and setData passes the new reference to the adapter, which
						   // still holds the old array.
						   jsondata=new JSONArray();
						   jsondata.put("examplecorp");
						   for (int i = 0; i < data.length(); i++) 
							{
								jsondata.put(data.get(i));
							}
						   adapter.setData(jsondata);
						   adapter.notifyDataSetChanged();
						   page++;
					   }else 
					   {
						Toast.makeText(getActivity(), "该区域无教育方面信息", Toast.LENGTH_SHORT).show();
					}
					   // Ends the pull-down animation whether or not the result was 1; the catch
					   // below does the same when parsing throws.
					   listview.onRefreshComplete();
				   }else if (Action.LOAD==msg.what) 
				   {
					if (1==((JSONObject)msg.obj).getInt("result")) 
					{
						JSONArray data=((JSONObject)msg.obj).getJSONArray("data");
						for (int i = 0; i < data.length(); i++) 
						{
							jsondata.put(data.get(i));
						}
						adapter.setData(jsondata);
						adapter.notifyDataSetChanged();
						page++;
					}else {
						Toast.makeText(getActivity(),
								"暂无更多信息", Toast.LENGTH_SHORT).show();	
				    }
				   listview.onRefreshComplete();
			   }
				   }catch (Exception e) 
			     {
				e.printStackTrace();
				listview.onRefreshComplete();
			}
		}
	};
	initlistview();
	}
	
	private void initlistview()
	{
		// BOTH enables pull-down and pull-up. Each builds the same edu_city, edu_area and page
		// request and differs only in passing REFRESH or LOAD, the two branches the handler keeps
		// for them.
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Reset before sending so the refresh asks for page 1; the REFRESH branch then
				// replaces the list.
				page = 1;
				// 下拉刷新
				JSONObject data = new JSONObject();
				try {
					data.put("edu_city", city);
					data.put("edu_area", area);
					data.put("page", page);
					VolleyNet.loadRequestAction(getActivity(), handler,
							data, Action.EDULIST,
							Action.REFRESH);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 上拉加载更多
				JSONObject data = new JSONObject();
				try {
					data.put("edu_city", city);
					data.put("edu_area", area);
					// Sends the current page without changing it; the handler increments page only
					// after a successful LOAD reply.
					data.put("page", page);
					VolleyNet.loadRequestAction(getActivity(), handler,
							data, Action.EDULIST,
							Action.LOAD);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void postTopView()
	{
		JSONObject postjsondata = new JSONObject();
		try {
			// The advert request sends city, area and village, while the list requests send
			// edu_city, edu_area and page instead.
			postjsondata.put("city", city);
			postjsondata.put("area", area);
			postjsondata.put("village", village);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNet.loadRequest(getActivity(), handler, postjsondata,
				Action.EDUADVERT);
	}
	
	private void postEduList()
	{
		JSONObject data = new JSONObject();
		try {
			data.put("edu_city", city);
			data.put("edu_area", area);
			// page is still 1 when this runs from onCreateView. The EDULIST branch handles the
			// reply by appending, without calling onRefreshComplete.
			data.put("page", page);
			VolleyNet.loadRequest(getActivity(), handler, data,
					Action.EDULIST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
