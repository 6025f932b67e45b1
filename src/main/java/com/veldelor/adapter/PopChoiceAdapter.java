/*
 * Builds the rows of a choice list from the shared map of device groups in MyApplication, keyed by
 * the current choice string. getCount reads that key again on each call and keeps it in tag, so
 * getView reads the group chosen by the most recent getCount. Row 0 is a fixed "all" entry, and
 * later rows show group entries shifted by startLocation. The row equal to
 * MyApplication.selectOfListItem gets a gray background.
 */
package com.veldelor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import so.eliu.hy.MyApplication;
import so.eliu.hy.R;
import so.eliu.hy.domain.DeviceGroups;

public class PopChoiceAdapter extends BaseAdapter {

	/**
	 * Last computed row count; when the current key has no group, getCount returns this earlier
	 * value unchanged.
	 */
	private int itemSize = 0;
	private Context mContext;
	/**
	 * Offset that keeps row 0 for the fixed entry; a group of 3 gives 4 rows, and row 2 shows
	 * group entry 1.
	 */
	private int startLocation = 1;
	private String tag;

	private Map<String, ArrayList<DeviceGroups>> map;

	public PopChoiceAdapter(Context context) {
		this.mContext = context;
		// The map is taken once here; if it is null now, getCount returns 0 for the life of this
		// adapter.
		if (MyApplication.mapOfChoice != null)
			map = MyApplication.mapOfChoice;

	}

	@Override
	public int getCount() {

		tag = MyApplication.strOfChoice;
		if (tag == null) {
			tag = "main";
		}
		if (map != null) {
			if (map.get(tag) != null) {
				itemSize = map.get(tag).size() + startLocation;

			}
			return itemSize;
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (convertView != null) {
			view = convertView;
		} else {
			view = View.inflate(mContext, R.layout.itemenochchoice, null);
		}
		TextView tv = (TextView) view.findViewById(R.id.tv_enoch_chioce);
		TextView tv_tag = (TextView) view.findViewById(R.id.tv_tag);
		RelativeLayout rl_choice_item = (RelativeLayout) view.findViewById(R.id.rl_choice_item);
		if (position == MyApplication.selectOfListItem) {
			rl_choice_item.setBackgroundColor(mContext.getResources().getColor(R.color.grgray));
		}else {
			rl_choice_item.setBackgroundColor(Color.TRANSPARENT);
		}

		if (position == 0) {
			tv.setText("全部");
		} else {
			try {
				// The id goes into the tag view and the name into the main view; a missing map or
				// group ends in the caught exception, leaving whatever text the reused view held.
				tv_tag.setText(map.get(tag).get(position - startLocation).id);
				tv.setText(map.get(tag).get(position - startLocation).name);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return view;
	}

}
