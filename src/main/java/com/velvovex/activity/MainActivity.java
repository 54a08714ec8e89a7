/*
 * Hosts the app's four-tab screen and its Bluetooth door-opening flow. onCreate builds the views,
 * both popups and the shared Handler, then registers this activity as the listener for
 * DownloadService, OpenDoor, MeFragment and MainFragment callbacks. A tap on the key frame or a
 * phone shake builds an OpenDoor run and shows the opening popup; OpenDoor's stop or nofind
 * callback closes it and reopens the flag gate. At startup the user's image URL is requested when
 * the local user row's falg is 0, the file is fetched through DownloadService, and the finished
 * path is written back with falg set to 1. Timer threads reach the popups only by posting codes to
 * the handler.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.bluetoothkey.R;
import com.velvovex.db.DbHelper;
import com.velvovex.fragment.ComnunityFragment;
import com.velvovex.fragment.EduFragment;
import com.velvovex.fragment.MainFragment;
import com.velvovex.fragment.MeFragment;
import com.velvovex.net.VolleyNet;
import com.velvovex.service.DownloadService;
import com.velvovex.service.OpenDoor;
import com.velvovex.util.Action;
import com.velvovex.util.GetPhone;
import com.velvovex.util.MyApp;
import com.velvovex.util.SDCardUtil;
import com.velvovex.util.ShakeListener;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MainActivity extends FragmentActivity implements DownloadService.Downloadfinsh, OpenDoor.onStop,
        MeFragment.OpenDoors, OpenDoor.Nofind, MainFragment.SelectVillage {
    private FragmentTabHost tabhost;
    /**
     * Index i here pairs with mTextviewArray[i], which becomes that tab's id; clickListener's
     * setCurrentTab calls use the same indexes, so reordering one array means reordering the other
     * and the click mapping.
     */
    private Class fragmentArray[] = {ComnunityFragment.class, MainFragment.class, EduFragment.class, MeFragment.class};
    private ImageView iv_home, iv_self, iv_edu, iv_me, run, run1, run2, iv_open;
    private TextView tv_home, tv_self, tv_edu, tv_me, content;
    private FrameLayout fl_main, fl_community, fl_key, fl_edu, fl_me;
    private PopupWindow popupWindow, toastpop;
    /**
     * card_num, bluetooth_name and state come from GetPhone in init() and are reloaded by
     * openDoor(); each OpenDoor run is built from the values held at that moment.
     */
    private String card_num = null;
    private String phone;
    /**
     * showtime is a Toast duration constant, not a count of milliseconds.
     */
    private int state = 0, showtime = Toast.LENGTH_LONG;
    private String bluetooth_name = null;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * These strings are the tab ids that onTabChanged compares against; the indicator text is the
     * index instead.
     */
    private String mTextviewArray[] = {"首页", "生活", "教育", "我的"};
    private Animation animation;
    private Vibrator vibrator;
    /**
     * Gate for door opening: true lets a new run start. It is cleared when a run starts and set
     * again by nofind() at once or by stop() after 2000 ms, so a tap in between only shows the
     * "too frequent" popup.
     */
    private boolean flag = true;
    /**
     * Created in init() on the main thread, so messages sent from Timer threads are handled on the
     * UI thread, where popups may be dismissed.
     */
    private Handler handler;

    /**
     * mp3 plays when a shake starts a run; kaimen plays in stop(). Both players are reused for
     * every run.
     */
    private MediaPlayer mp3 = null, kaimen = null;
    private View openView;
    private View parentView, toastview;
    private Intent intent;

    @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because both popups are anchored to it with showAtLocation.
        parentView = getLayoutInflater().inflate(R.layout.main, null);
        setContentView(parentView);
        // Inflated before init() because init() looks up content inside it and sets it as
        // toastpop's content.
        toastview = LayoutInflater.from(MainActivity.this).inflate(R.layout.toast, null);
        // Order matters: init() creates openView, animation and the handler, which setpopView()
        // and judgeUserImgExist() then use, and judgeUserImgExist() may post a response to that
        // handler.
        init();
        setpopView();
        judgeUserImgExist();

        // Each registration routes a collaborator's event here: download completion to finsh, door
        // results to stop and nofind, MeFragment's request to openDoor, a village choice to
        // select.
        DownloadService.setDownloadfinsh(this);
        OpenDoor.setNofind(this);
        OpenDoor.setOnstop(this);
        MeFragment.setOpenDoor(this);
        MainFragment.setSelectVillage(this);
        MyApp.getInstance().addActivity(this);
    }

    @SuppressLint("InflateParams")
    private void init() {
        mp3 = MediaPlayer.create(MainActivity.this, R.raw.yaoyiyao);
        kaimen = MediaPlayer.create(MainActivity.this, R.raw.kaimen);
        content = (TextView) toastview.findViewById(R.id.content);
        animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.run);
        animation.setInterpolator(new LinearInterpolator());
        openView = LayoutInflater.from(MainActivity.this).inflate(R.layout.opendoor_content, null);
        state = new GetPhone().getStatus(MainActivity.this);
        card_num = new GetPhone().getCard_num(MainActivity.this);
        bluetooth_name = new GetPhone().getBluetooth_name(MainActivity.this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        phone = new GetPhone().getPhone(MainActivity.this);
        iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_self = (ImageView) findViewById(R.id.iv_slef);
        iv_edu = (ImageView) findViewById(R.id.iv_edu);
        iv_me = (ImageView) findViewById(R.id.iv_me);
        tv_home = (TextView) findViewById(R.id.tv_home);
        tv_self = (TextView) findViewById(R.id.tv_slef);
        tv_edu = (TextView) findViewById(R.id.tv_edu);
        tv_me = (TextView) findViewById(R.id.tv_me);
        run = (ImageView) findViewById(R.id.run);
        run1 = (ImageView) findViewById(R.id.run1);
        run2 = (ImageView) findViewById(R.id.run2);
        tabhost = (FragmentTabHost) this.findViewById(R.id.ft_tabhost);
        // setup must come before any addTab; fl_content is the container that receives each tab's
        // fragment.
        tabhost.setup(this, getSupportFragmentManager(), R.id.fl_content);
        fl_main = (FrameLayout) this.findViewById(R.id.frame_home);
        fl_community = (FrameLayout) this.findViewById(R.id.frame_comunity);
        fl_key = (FrameLayout) this.findViewById(R.id.frame_key);
        fl_edu = (FrameLayout) this.findViewById(R.id.frame_edu);
        fl_me = (FrameLayout) this.findViewById(R.id.frame_me);
        // Message popup: focusable and outside-touchable so a touch elsewhere can close it before
        // the timed dismiss.
        toastpop = new PopupWindow(MainActivity.this);
        toastpop.setWidth(LayoutParams.WRAP_CONTENT);
        toastpop.setHeight(LayoutParams.WRAP_CONTENT);
        toastpop.setFocusable(true);
        toastpop.setOutsideTouchable(true);
        toastpop.setBackgroundDrawable(getResources().getDrawable(R.drawable.openpopshape));
        toastpop.setContentView(toastview);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Bluetooth is turned on only here, once per creation, on a phone that has it. onPause,
        // onStop and onDestroy turn it off.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        fl_main.setOnClickListener(clickListener);
        fl_community.setOnClickListener(clickListener);
        fl_key.setOnClickListener(clickListener);
        fl_edu.setOnClickListener(clickListener);
        fl_me.setOnClickListener(clickListener);


        // Dispatches on msg.what: TOAST_NO_FIND closes both popups, TOAST_TOO_OPERAS only
        // toastpop, TOAST_FINISH only the opening popup, and Action.USERIMGURL carries VolleyNet's
        // response to the image request.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == TOAST_NO_FIND) {
                    popupWindow.dismiss();
                    toastpop.dismiss();
                } else if (Action.USERIMGURL == msg.what) {
                    try {
                        JSONObject imgdata = (JSONObject) msg.obj;
                        // Expects a JSON object with a "data" array whose first element is the
                        // image URL and an int "result"; a missing key throws JSONException,
                        // caught below, and steps already done stay done.
                        String url = imgdata.getJSONArray("data").getString(0);
                        // The URL is written to the user row before result is checked, so it is
                        // kept even when result is not 1.
                        insertimg(url);
                        int result = imgdata.getInt("result");
                        if (1 == result) {
                            Intent in = new Intent(MainActivity.this, DownloadService.class);
                            // The file name is everything from the last slash, slash included: for
                            // "a/b/pic.png" the target is the SD path plus "/pic.png". An existing
                            // file there is deleted first so the download writes a fresh copy.
                            String target = new SDCardUtil(MainActivity.this).getPath() + url.substring(url.lastIndexOf("/"));
                            File file = new File(target);
                            if (file.exists() && file.isFile()) {
                                file.delete();
                            }
                            in.putExtra("url", url);
                            in.putExtra("target", target);
                            startService(in);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (msg.what == TOAST_TOO_OPERAS) {
                    toastpop.dismiss();
                } else if (msg.what == TOAST_FINISH) {
                    popupWindow.dismiss();
                }

            }
        };

        //3.实例化FragmentTabHost
        for (int i = 0; i < fragmentArray.length; i++) {
            // The indicator text is the index as a string, "0" to "3"; the tab bar the user taps
            // is the FrameLayouts wired to clickListener.
            TabHost.TabSpec tabSpec = tabhost.newTabSpec(mTextviewArray[i]).setIndicator(i + "");
            tabhost.addTab(tabSpec, fragmentArray[i], null);
        }
        //4.初始化fragmentTabHost
        tabhost.setCurrentTab(0);
        //5.监听fragmentTabHost的状态
        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // The styling depends only on tabId: the selected tab gets its _select drawable
                // and R.color.text, the other three their plain drawable and dark_gray. An id
                // outside the four strings changes nothing.
                for (int i = 0; i < mTextviewArray.length; i++) {

                    if (tabId.equals("首页")) {

                        iv_home.setBackgroundResource(R.drawable.home_select);
                        iv_self.setBackgroundResource(R.drawable.self);
                        iv_edu.setBackgroundResource(R.drawable.edu);
                        iv_me.setBackgroundResource(R.drawable.me);
                        tv_home.setTextColor(getResources().getColor(R.color.text));
                        tv_self.setTextColor(getResources().getColor(R.color.dark_gray));
                        tv_edu.setTextColor(getResources().getColor(R.color.dark_gray));
                        tv_me.setTextColor(getResources().getColor(R.color.dark_gray));
                    } else if (tabId.equals("生活")) {

                        iv_home.setBackgroundResource(R.drawable.home);
                        iv_self.setBackgroundResource(R.drawable.self_select);
                        iv_edu.setBackgroundResource(R.drawable.edu);
                        iv_me.setBackgroundResource(R.drawable.me);
                        tv_home.setTextColor(getResources().getColor(R.color.dark_gray));
                        tv_self.setTextColor(getResources().getColor(R.color.text));
                        tv_edu.setTextColor(getResources().getColor(R.color.dark_gray));
                        tv_me.setTextColor(getResources().getColor(R.color.dark_gray));
                    } else if (tabId.equals("教育")) {

                        iv_home.setBackgroundResource(R.drawable.home);
                        iv_self.setBackgroundResource(R.drawable.self);
                        iv_edu.setBackgroundResource(R.drawable.edu_select);
                        iv_me.setBackgroundResource(R.drawable.me);
                        tv_home.setTextColor(getResources().getColor(R.color.dark_gray));
                        tv_self.setTextColor(getResources().getColor(R.color.dark_gray));
                        tv_edu.setTextColor(getResources().getColor(R.color.text));
                        tv_me.setTextColor(getResources().getColor(R.color.dark_gray));
                    } else if (tabId.equals("我的")) {

                        iv_home.setBackgroundResource(R.drawable.home);
                        iv_self.setBackgroundResource(R.drawable.self);
                        iv_edu.setBackgroundResource(R.drawable.edu);
                        iv_me.setBackgroundResource(R.drawable.me_select);
                        tv_home.setTextColor(getResources().getColor(R.color.dark_gray));
                        tv_self.setTextColor(getResources().getColor(R.color.dark_gray));
                        tv_edu.setTextColor(getResources().getColor(R.color.dark_gray));
                        tv_me.setTextColor(getResources().getColor(R.color.text));
                    }

                }

            }
        });
        // Animations for the run, run1 and run2 images of the main layout, started once at the end
        // of init().
        Animation animationa = AnimationUtils.loadAnimation(MainActivity.this, R.anim.image_key);
        animationa.setInterpolator(new LinearInterpolator());
        Animation animationa1 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.image_key1);
        animationa1.setInterpolator(new LinearInterpolator());
        Animation animationa2 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.image_key2);
        animationa2.setInterpolator(new LinearInterpolator());
        run.startAnimation(animationa);
        run1.startAnimation(animationa1);
        run2.startAnimation(animationa2);


    }


    private void setpopView() {

        // iv_open is the run1 view inside openView, not the main layout's run1; the shared
        // animation plays on it while the opening popup is shown.
        iv_open = (ImageView) openView.findViewById(R.id.run1);
        popupWindow = new PopupWindow(MainActivity.this);
        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_opendoor));
        popupWindow.setContentView(openView);
        // A shake follows the same path as a tap on fl_key, except that it checks the cached state
        // field, plays mp3, and does nothing at all while flag is false.
        ShakeListener shakeListener = new ShakeListener(this);
        //设置监听器
        shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
            public void onShake() {
                // A state of 0 means door access is not enabled.
                if (state == 0) {
                    Toast.makeText(MainActivity.this, "门禁暂未开通", showtime).show();
                } else {
                    if (flag) {
                        flag = false;
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // Each run gets a new OpenDoor with 8000 passed as its stop time;
                                // stop() and nofind() are the listener methods registered with
                                // OpenDoor in onCreate, and both reopen the gate.
                                OpenDoor opendoor = new OpenDoor(MainActivity.this, bluetooth_name, card_num);
                                opendoor.setStopTime(8000);
                                opendoor.onStart();
                            }
                        }).run();
                        mp3.start();
                        iv_open.startAnimation(animation);
                        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
                    }
                }
            }
        });
    }

    /**
     * 监听返回--是否退出程序
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a press counts; repeat events from a held Back key go to
        // super instead, so holding the key never supplies the second press.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            exitBy2Click(); //调用双击退出函数
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 双击退出函数
     */
    private static Boolean isExit = false;
    private void exitBy2Click() {
        if (!isExit) {
            isExit = true; // 准备退出
            Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
        } else {
            finish();
            // MyApp.getInstance().exit() is the app-wide counterpart of the addActivity call made
            // in onCreate.
            MyApp.getInstance().exit();
        }
    }


    /**
     * 点击监听
     */
    View.OnClickListener clickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {

            // Tab indexes follow fragmentArray order: fl_main selects 0, fl_community 1, fl_edu 2,
            // fl_me 3.
            if (v == fl_community) {
                tabhost.setCurrentTab(1);
            } else if (v == fl_edu) {
                tabhost.setCurrentTab(2);
            } else if (v == fl_key) {

                // Reads the status fresh into a local that hides the state field, so a tap sees a
                // change even before openDoor() runs; the shake path still uses the field.
                int state = new GetPhone().getStatus(MainActivity.this);
                if (state == 0) {
                    Toast.makeText(MainActivity.this, "门禁暂未开通", showtime).show();
                } else {
                    if (flag) {
                        flag = false;
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                OpenDoor opendoor = new OpenDoor(MainActivity.this, bluetooth_name, card_num);
                                opendoor.setStopTime(8000);
                                opendoor.onStart();
                            }
                        }).run();
                        iv_open.startAnimation(animation);
                        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
                    } else {
                        // Tap while the gate is closed: the message popup appears at the bottom
                        // with a y offset of 100 and is closed 500 ms later by TOAST_TOO_OPERAS.
                        content.setText("操作太频繁，请稍后再试");
                        toastpop.showAtLocation(v, Gravity.BOTTOM, 0, 100);
                        TimerTask task = new TimerTask() {

                            @Override
                            public void run() {
                                handler.sendEmptyMessage(TOAST_TOO_OPERAS);
                            }
                        };
                        new Timer().schedule(task, 500);

                    }

                }

            } else if (v == fl_me) {
                tabhost.setCurrentTab(3);
            } else if (v == fl_main) {

                tabhost.setCurrentTab(0);
            }

        }
    };

    private void insertimg(String img) {
        // The helper is opened with name "qingniu" and version 1 on every call and closed
        // afterwards; the update touches only rows whose phone column equals phone, none when no
        // row matches.
        DbHelper dbHelper = new DbHelper(MainActivity.this, "qingniu", null, 1);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("img", img);
        String[] phones = {phone};
        db.update("user", cv, "phone=?", phones);
        if (db != null) {
            db.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    private void judgeUserImgExist() {
        DbHelper dbHelper = new DbHelper(this, "qingniu", null, 1);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // falg is the column's name as stored: 0 means the local image is not yet downloaded, and
        // insertlocal sets it to 1. The request is sent only when a row exists for phone with falg
        // 0; String.valueOf binds a null phone as the text "null".
        String sql = "select falg from user where phone=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(phone)});
        if (cursor.moveToNext()) {
            int falg = cursor.getInt(cursor.getColumnIndex("falg"));
            if (falg == 0) {
                JSONObject data = new JSONObject();
                try {
                    data.put("phone", phone);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                VolleyNet.loadRequest(this, handler, data, Action.USERIMGURL);
            }
        }
        cursor.close();
        if (db != null) {
            db.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }


    /**
     * DownloadService callback carrying the saved file path, which is written into the current
     * user's row.
     */
    @Override
    public void finsh(String path) {
        insertlocal(path);

    }

    private void insertlocal(String img) {
        DbHelper dbHelper = new DbHelper(MainActivity.this, "qingniu", null, 1);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("local_img", img);
        // Setting falg to 1 keeps judgeUserImgExist from requesting the image again on later
        // starts.
        cv.put("falg", 1);
        String[] phones = {phone};
        db.update("user", cv, "phone=?", phones);
        if (db != null) {
            db.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }

    }

    /**
     * These codes must stay distinct from each other and from USERIMGURL, because all of them
     * arrive at the same handler.
     */
    private int TOAST_TOO_OPERAS = 100, TOAST_NO_FIND = 101, TOAST_FINISH = 102;

    /**
     * Each of the three lifecycle hooks calls disable() only while the adapter reports itself
     * enabled.
     */
    protected void onPause() {
        super.onPause();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }
    }

    protected void onStop() {
        super.onStop();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }
    }

    @Override
    public void openDoor() {

        // Reloads the three door values so the next OpenDoor run uses the current card, device
        // name and status; flag is left untouched.
        card_num = new GetPhone().getCard_num(MainActivity.this);
        bluetooth_name = new GetPhone().getBluetooth_name(MainActivity.this);
        state = new GetPhone().getStatus(MainActivity.this);

    }

    /** A unit picked in MainFragment's village popup, already saved: the door follows it. */
    @Override
    public void select(int index) {
        // The index is not used; the saved choice is read back through openDoor().
        openDoor();
    }

    /**
     * Looks at no more than 40 running services and compares full class names exactly; an empty
     * list returns false before the loop.
     */
    public boolean isServiceWork(Context mContext, String serviceName) {
        boolean isWork = false;
        ActivityManager myAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(40);
        if (myList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName();
            if (mName.equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

    @Override
    public void nofind() {
        // Queues TOAST_FINISH to close the opening popup, shows the message popup with the
        // not-found text, and 500 ms later TOAST_NO_FIND closes both. Unlike stop(), flag reopens
        // at once.
        handler.sendEmptyMessage(TOAST_FINISH);
        content.setText("未搜索到设备");
        toastpop.showAtLocation(parentView, Gravity.CENTER, 0, 0);
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                handler.sendEmptyMessage(TOAST_NO_FIND);
            }
        };
        new Timer().schedule(task, 500);
        flag = true;
    }


    @Override
    public void stop() {
        kaimen.start();
        System.out.println(">>>>>>>>>stop");
        // Vibrator pattern in milliseconds: wait 100, then vibrate 400.
        long[] pattern = {100, 400};
        // vibrate the pattern once
        vibrator.vibrate(pattern, -1);
        handler.sendEmptyMessage(TOAST_FINISH);
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                flag = true;
            }
        };
        // flag is restored on a Timer thread 2000 ms later, so a tap or shake within two seconds
        // of a successful open is refused.
        new Timer().schedule(task, 2000);


    }

}
