/*
 * Lets the user pick a village record from a list the server returns for the user's phone, sorted
 * by the first letter of each village name's spelling, with a letter side bar and a text filter.
 * onCreate builds the views and handler, then sends the VILLAGELIST request; the handler turns the
 * reply into SourceDateList and the adapter. A tap joins village, building and unit into one
 * string for the listeners in meselectList, copies the record into the local user table and closes
 * the screen.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovex.bluetoothkey.R;
import com.velvovex.db.DbHelper;
import com.velvovex.net.VolleyNet;
import com.velvovex.sortlistview.CharacterParser;
import com.velvovex.sortlistview.ClearEditText;
import com.velvovex.sortlistview.PinyinComparator;
import com.velvovex.sortlistview.SideBar;
import com.velvovex.sortlistview.SortAdapter;
import com.velvovex.sortlistview.SortModel;
import com.velvovex.util.Action;
import com.velvovex.util.GetPhone;
import com.velvovex.util.GetUser;
import com.velvovex.util.MyApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @des 搜索选择小区
 */
@SuppressLint({ "DefaultLocale", "InflateParams" })
public class SelectVillageActivity extends Activity {

	// Receives the chosen record as one string made of village, building and unit run together.
	public interface MeSelectVillage {
		public void meSelect(String villageName);
	}

	private ListView sortListView;
	private ClearEditText mClearEditText;
	private SideBar sideBar;
	private CharacterParser characterParser;
	private SortAdapter adapter;
	private TextView dialog;
	private PinyinComparator pinyinComparator;
	private View view;
	private Handler handler;
	private List<SortModel> SourceDateList;
	// Static, so listeners outlive any one instance of this screen, and putting a listener under a
	// key already present replaces the old one. Only keys "1" and "2" are read when a row is
	// tapped.
	public static ConcurrentHashMap<String, MeSelectVillage> meselectList = new ConcurrentHashMap<String, SelectVillageActivity.MeSelectVillage>();

	public static void setMeSelectVillage(String me_index, MeSelectVillage me_meselect) {
		meselectList.put(me_index, me_meselect);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflated root is kept in view so onPause can use its window token to hide the
		// keyboard.
		view = getLayoutInflater().inflate(R.layout.village_list, null);
		setContentView(view);
		// initViews must run before postdata, because the request is given the handler that
		// initViews creates.
		initViews();
		postdata();
		MyApp.getInstance().addActivity(this);
	}

	@SuppressLint("HandlerLeak")
	private void initViews() {
		// Handles the response to the VILLAGELIST request sent in postdata. msg.what is not checked. Any
		// parse failure is swallowed and leaves adapter null, so the side bar and the filter do
		// nothing.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					SourceDateList = filledData(((JSONObject) msg.obj).getJSONArray("data"));
					// 根据a-z进行排序源数据
					Collections.sort(SourceDateList, pinyinComparator);
					adapter = new SortAdapter(SelectVillageActivity.this, SourceDateList);
					sortListView.setAdapter(adapter);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// 初始化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 列表数据尚未加载
				if (adapter == null) {
					return;
				}
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// A result of -1 leaves the list where it is.
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 这里要利用adapter.getItem(position)来获取当前position所对应的对象
				if (meselectList.get("1") != null) {
					// The three parts are joined with no separator. Village "A", building "3" and
					// unit "2" give "A32".
					meselectList.get("1").meSelect(((SortModel) adapter.getItem(position)).getVillage() + ((SortModel) adapter.getItem(position)).getBuilding() + ((SortModel) adapter.getItem(position)).getUnit());
				}
				if (meselectList.get("2") != null) {
					meselectList.get("2").meSelect(((SortModel) adapter.getItem(position)).getVillage() + ((SortModel) adapter.getItem(position)).getBuilding() + ((SortModel) adapter.getItem(position)).getUnit());
				}
				// The record is written locally before finish, so the user table holds the choice
				// once the screen closes.
				updateVillage((SortModel) adapter.getItem(position));
				finish();
			}
		});

		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);

		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * 将服务器返回的小区数据转换为列表，并设置拼音首字母
	 */
	private List<SortModel> filledData(JSONArray date) {
		List<SortModel> mSortList = new ArrayList<SortModel>();

		// A record that fails (a missing key, or an empty spelling) is left out; the others are
		// still returned.
		for (int i = 0; i < date.length(); i++) {
			try {
				SortModel sortModel = new SortModel();
				sortModel.setCity(date.getJSONObject(i).getString("city"));
				sortModel.setArea(date.getJSONObject(i).getString("area"));
				sortModel.setVillage(date.getJSONObject(i).getString("village"));
				sortModel.setBuilding(date.getJSONObject(i).getString("building"));
				sortModel.setUnit(date.getJSONObject(i).getString("unit"));
				sortModel.setBluetooth_name(date.getJSONObject(i).getString("bluetooth_name"));
				sortModel.setCard_num(date.getJSONObject(i).getString("card_num"));
				// Only the first character of what getSelling returns for the village name is
				// kept, upper-cased. A spelling starting with "z" gives "Z". One starting with a
				// digit or another non-letter gives "#".
				String pinyin = (characterParser.getSelling(date.getJSONObject(i).getString("village"))).substring(0, 1).toUpperCase();
				if (pinyin.matches("[A-Z]")) {
					sortModel.setSortLetters(pinyin.toUpperCase());
				} else {
					sortModel.setSortLetters("#");
				}
				mSortList.add(sortModel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mSortList;
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		// 列表数据尚未加载
		if (SourceDateList == null || adapter == null) {
			return;
		}
		List<SortModel> filterDateList = new ArrayList<SortModel>();

		if (TextUtils.isEmpty(filterStr)) {
			// An empty filter reuses SourceDateList itself, not a copy, so the sort below reorders
			// the source list in place.
			filterDateList = SourceDateList;
		} else {
			filterDateList.clear();
			for (SortModel sortModel : SourceDateList) {
				String name = sortModel.getVillage();
				// A row matches when the typed text occurs anywhere in the village name, or when
				// getSelling of the name begins with it. Both checks are case-sensitive. Typing
				// "ab" keeps names containing "ab" and names whose spelling starts with "ab".
				if (name.indexOf(filterStr) != -1 || characterParser.getSelling(name).startsWith(filterStr)) {
					filterDateList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}

	/**
	 * 更新小区
	 * 
	 * @param data
	 */
	private void updateVillage(SortModel data) {
		// A helper is opened for each call and closed after the update, including when the update
		// throws, because the catch swallows the exception.
		DbHelper dbHelper = new DbHelper(this, "qingniu", null, 1);
		SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		try {
			cv.put("city", data.getCity());
			cv.put("area", data.getArea());
			cv.put("village", data.getVillage());
			cv.put("building", data.getBuilding());
			cv.put("unit", data.getUnit());
			cv.put("bluetooth_name", data.getBluetooth_name());
			cv.put("card_num", data.getCard_num());
			// status is reset to 0 along with the new location fields.
			cv.put("status", 0);
			String[] phones = { new GetUser().getPhone(SelectVillageActivity.this) };
			// Only the row whose phone equals the one from GetUser is changed. If no row matches,
			// nothing is written.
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
	protected void onPause() {
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding uses the window token of the root view stored in onCreate.
		if (imm.isActive())
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		super.onPause();
	}

	private void postdata() {
		try {
			JSONObject data = new JSONObject();
			// The request carries only the phone from GetPhone, and the handler built in initViews
			// is passed along to receive the reply.
			data.put("phone", new GetPhone().getPhone(SelectVillageActivity.this));
			VolleyNet.loadRequest(SelectVillageActivity.this, handler, data, Action.VILLAGELIST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
