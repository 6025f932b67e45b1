/*
 * Lists the alarms of one device channel with pull-to-refresh. onCreate reads the device and
 * server details from the intent and starts a getRingCount thread; later pages come from
 * getRingList threads. Replies are handled in mhHandler, which reads the shared MyApplication
 * state: message 0 shows the count and last time, and SET_ADAPTER attaches the adapter, ends the
 * spinner chosen by MyApplication.isUp and stores the newest alarm id. A pull-down asks for alarms
 * newer than the first row, a pull-up for alarms older than the last row. Scrolling drops
 * off-screen bitmaps, and back clears the shared list.
 */
package com.veldelor.ring;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import so.eliu.hy.MyApplication;
import so.eliu.hy.R;

public class RingListView extends ListActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, AbsListView.OnScrollListener {

    private TextView tv_ringnum_ringlistview;
    private TextView tv_ringlasttime_ringlistview;
    private String deviceID;
    public String code;
    public String aCode;
    private int channalNum;
    public String ASip;
    public String ASport;
    private DataAdapter adapter;
    private int startID = 0;
    private int oritation = 0;
    /**
     * Page size, used by the first request and by each pull-up.
     */
    private int num = 20;
    private FrameLayout fl_ringlistview;
    PullToRefreshView mPullToRefreshView;
    public static final int SET_ADAPTER = 10;
    /**
     * Alarm id of the last row, the starting point for the next older page.
     */
    static int ringMixID = 0;

    public String result;
    private boolean isShowToast = true;

    /**
     * Points at the most recently created list screen.
     */
    static RingListView instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_listview);
        MyApplication.ringMaxID=0;
        MyApplication.isOutOfRingListView = false;
        MyApplication.isUp = false; // the first page is not a pull-down: rows go in server order
        MyApplication.list.clear(); // rows left by a visit ended with the Back key, not back()
        instance = this;
        fl_ringlistview = (FrameLayout) findViewById(R.id.fl_ringlistview);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        tv_ringlasttime_ringlistview = (TextView) findViewById(R.id.tv_ringlasttime_ringlistview);
        tv_ringnum_ringlistview = (TextView) findViewById(R.id.tv_ringnum_ringlistview);

        adapter = new DataAdapter(this);
        getListView().setOnScrollListener(this);
        mPullToRefreshView.setOnHeaderRefreshListener(this);

        mPullToRefreshView.setOnFooterRefreshListener(this);

        Intent intent = getIntent();
        deviceID = intent.getStringExtra("deviceID");
        channalNum = intent.getIntExtra("channalNum", 0);
        ASip = intent.getStringExtra("ASip");
        ASport = intent.getStringExtra("ASport");
        code = intent.getStringExtra("code");
        aCode = intent.getStringExtra("aCode");

        // The first request starts at id 0 in direction 0 and asks for 20 rows.
        getRingCount net = new getRingCount(deviceID, channalNum, ASip, ASport, code, aCode, startID, oritation, num);
        net.start();
    }

    Handler mhHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Any reply hides the loading frame.
            fl_ringlistview.setVisibility(View.GONE);
            // isShowToast is cleared in onPause and set again in onResume, so a reply that arrives
            // in the background shows no toast.
            if (result != null && isShowToast) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
            switch (msg.what) {
                case 0:
                    tv_ringnum_ringlistview.setText("报警的数目：" + MyApplication.ringCount);
                    tv_ringlasttime_ringlistview.setText("最后的报警时间：" + MyApplication.lastTime);
                    break;
                case SET_ADAPTER:
                    setListAdapter(adapter);
                    // Uses the same device-dash-channel key as the count check, so the next check
                    // counts only alarms after this newest id.
                    if (MyApplication.getRingListC == 1) {
                        String id = MyApplication.list.get(0).AlarmId;
                        SharedPreferences sp = getSharedPreferences("TongdaoRing", MODE_APPEND);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString(deviceID + "-" + channalNum, id);
                        edit.commit();
                    }


                    // The flag set by the refresh that started the request decides which spinner
                    // to end.
                    if (MyApplication.isUp) {
                        mPullToRefreshView.onHeaderRefreshComplete();
                    } else {
                        mPullToRefreshView.onFooterRefreshComplete();
                    }
                    adapter.notifyDataSetChanged();

                    // An empty list stores no id (null removes the key), so the count starts at 0.
                    String id = MyApplication.list.isEmpty() ? null : MyApplication.list.get(0).AlarmId;

                    SharedPreferences sp = getSharedPreferences("TongdaoRing", MODE_APPEND);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putString(deviceID + "-" + channalNum, id);
                    edit.commit();
                    break;
            }

        }
    };

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent i = new Intent(RingListView.this, RingVedio.class);
        i.putExtra("deviceID", deviceID);
        i.putExtra("aCode", aCode);
        i.putExtra("code", code);
        i.putExtra("channalNum", channalNum);
        i.putExtra("ASip", ASip);
        i.putExtra("ASport", ASport);
        // The position indexes straight into the shared list that backs the adapter.
        i.putExtra("alarmId", MyApplication.list.get(position).AlarmId);
        startActivity(i);
    }


    @Override
    public void onFooterRefresh(PullToRefreshView view) {

        // A pull-up adds older rows in server order.
        MyApplication.isUp = false;
        // The newest id is saved before paging; an empty list pages from the newest alarm.
        String id = MyApplication.list.isEmpty() ? null : MyApplication.list.get(0).AlarmId;

        SharedPreferences sp = getSharedPreferences("TongdaoRing", MODE_APPEND);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(deviceID + "-" + channalNum, id);
        edit.commit();

        // With rows holding ids 120 down to 101, the request asks for 20 rows older than 101 in
        // direction 0.
        ringMixID = MyApplication.list.isEmpty() ? 0 : Integer.parseInt(MyApplication.list.get(MyApplication.list.size() - 1).AlarmId);
        getRingList list = new getRingList(deviceID, channalNum, ASip, ASport, code, aCode, ringMixID, 0, num);

        list.start();
    }


    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        MyApplication.isUp = true;
        // A pull-down starts from the newest id in direction 1 with a count of 0.
        getRingList list = new getRingList(deviceID, channalNum, ASip, ASport, code, aCode, MyApplication.list.isEmpty() ? 0 : Integer.parseInt(MyApplication.list.get(0).AlarmId), 1, 0);
        list.start();
    }

    /**
     * Returns result 100 and sets the flag that makes DataAdapter stop returning rows before the
     * list is cleared.
     */
    public void back(View v) {
        setResult(100);
        MyApplication.isOutOfRingListView = true;
        MyApplication.list.clear();
        MyApplication.getRingListC = 0;
        finish();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Resets the counter that SET_ADAPTER checks whenever the screen stops being visible.
        MyApplication.getRingListC = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowToast = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        isShowToast = true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // release bitmaps of rows that are off screen
        for (int i = 0; i < firstVisibleItem; i++) {
            MyApplication.list.get(i).bitmap = null;
        }
        for (int i = firstVisibleItem + visibleItemCount; i < MyApplication.list.size(); i++) {
            MyApplication.list.get(i).bitmap = null;
        }


    }
}
