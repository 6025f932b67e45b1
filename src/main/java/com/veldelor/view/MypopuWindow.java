/*
 * Wraps a list of choices backed by PopChoiceAdapter in a layout and turns taps on it into global
 * filter state held in MyApplication. Every tap records the row in selectOfListItem and clears
 * isCollection. A tap at least 500 ms after the last accepted one also sets strOfChoice: null for
 * row 0, or the row's tv_tag text otherwise. It then refreshes this adapter, the grid adapter of
 * LiuwenhaoGridViewSelectActivity and, when that activity exists, the map through a SHOW_MAP_POINT
 * message; for rows other than 0 this happens only if mapOfChoice holds the text.
 */
package com.veldelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldelor.LiuwenhaoGridViewSelectActivity;
import com.veldelor.adapter.PopChoiceAdapter;

import so.eliu.hy.LiuwenhaoMapViewActivity;
import so.eliu.hy.MyApplication;
import so.eliu.hy.R;

/**
 * 此类为PopuWindow的封装
 */
public class MypopuWindow extends RelativeLayout {
	private Context context;
	PopChoiceAdapter adapter;
	private int location;
	/**
	 * Time of the last tap that passed the 500 ms gate; since it starts at 0, the first tap always
	 * passes.
	 */
	private long fristTime;

	public MypopuWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Created before init() because init() binds it to the list.
		adapter = new PopChoiceAdapter(context);
		init();
	}

	private  void init() {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// Screens wider than 1000 px get 400 and others get half their width, e.g. 720 becomes
		// 360.
		int width = metrics.widthPixels;
		// 取得窗口属性
		if (width > 1000) {
			width = 400;
		} else {
			width = width / 2;
		}
		View view = LayoutInflater.from(context).inflate(
				R.layout.choiceoffenzu, null);
		ListView lv_choice = (ListView) view.findViewById(R.id.lv_pop_choice);
		lv_choice.setAdapter(adapter);
		lv_choice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				// Runs before the time gate, so the highlight follows even rapid taps.
				if (MyApplication.selectOfListItem != position) {
					MyApplication.selectOfListItem = position;
					adapter.notifyDataSetChanged();
				}
				
				// 判断两次点击事件，间隔大于500毫秒则认为不是双击事件
				long secondTime = System.currentTimeMillis();

				// Cleared on every tap, including taps the gate below rejects.
				MyApplication.isCollection = false;

				// A tap within 500 ms of the previous accepted one changes only the highlight and
				// isCollection.
				if (secondTime - fristTime >= 500) {
					fristTime = secondTime;
					if (position == 0) {
						// 当做全部处理
						MyApplication.strOfChoice = null;

						adapter.notifyDataSetChanged();
						
						// Requires LiuwenhaoGridViewSelectActivity.instance to be set, while the
						// map is refreshed only when its instance exists.
						LiuwenhaoGridViewSelectActivity.instance.liuwenhaoGridAdapter
								.notifyDataSetChanged();
						
						if (LiuwenhaoMapViewActivity.instance != null) {
							LiuwenhaoMapViewActivity.instance.mHandler
									.sendEmptyMessage(LiuwenhaoMapViewActivity.SHOW_MAP_POINT);// 更新数据
						}
					} 
					else {
						TextView tv_tag = null;
						try {
							tv_tag = (TextView) lv_choice.getChildAt(position).findViewById(
											R.id.tv_tag);
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
						String id = (String) tv_tag.getText();
						// Stored even when the refreshes below are skipped because the id is not a
						// key of mapOfChoice.
						MyApplication.strOfChoice = id;
						
						if (MyApplication.mapOfChoice.containsKey(id)) {
							adapter.notifyDataSetChanged();
							LiuwenhaoGridViewSelectActivity.instance.liuwenhaoGridAdapter
									.notifyDataSetChanged();
							
							if (LiuwenhaoMapViewActivity.instance != null) {
								LiuwenhaoMapViewActivity.instance.mHandler
										.sendEmptyMessage(LiuwenhaoMapViewActivity.SHOW_MAP_POINT);// 更新数据
							}
						}
					}
				}
			}
		});

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_RIGHT);
		params.height = LayoutParams.MATCH_PARENT;
		params.width = width;
		params.width = LayoutParams.MATCH_PARENT;
		addView(view, params);
	}

}
