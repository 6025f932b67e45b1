/*
 * Builds a date-time picker from five wheels inside an inflated layout: the constructor copies the
 * given date list, and initTimeView must then be called to bind wheels, adapters, buttons and one
 * shared scroll listener. The first selection is five minutes before now, with the date part
 * replaced by the list's last date when that parses as yyyy-MM-dd. Each time a wheel stops
 * scrolling, a year or month change rebuilds the day wheel, and a positive CommonFunc.compare_date
 * result against the current time makes refreshTime pull the wheels back toward now. getSelectDate
 * and getSelectDateWithMS turn wheel indexes back into date strings.
 */
package so.eliu.hy.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.common.view.WheelView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import so.eliu.hy.CommonFunc;
import so.eliu.hy.R;

public class CusCalendar extends LinearLayout {

	public final static String TAG = "CusCalendar";
	
    /**
     * Year wheel index 0; every year conversion adds or subtracts this, e.g. index 224 is 2025.
     */
    private static final int LOWEST_YEAR = 1801;
	
	// 当前视图
	private View mView;
			
	// 按钮监听事件
	private View.OnClickListener mDateListener;
			
	// 日历轮盘控件
	WheelView mYear;
	WheelView mMonth;
	WheelView mDay;
	WheelView mHour;
	WheelView mMinute;
    
	// 标明是否滚动
	private boolean mTimeChanged = false;
	private boolean mTimeScrolled = false;

	/**
	 * Own copy of the caller's dates, later passed to WheelView.setDateList in initTimeView.
	 */
	private Vector<String> mDateList = new Vector<String>();
	// OK 按钮
	Button mOkBtn;
	// Cancel按钮
	Button mCancelBtn;
	
	@SuppressLint("NewApi")
	public CusCalendar(Context context, Vector<String> dateList) {
		
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context                                             .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mView = inflater.inflate(R.layout.liuwenhaoreplay_timeseekrelativelayout, null);
		
		addView(mView);
		
		// Copies the elements so later changes to the caller's vector don't reach this view; a
		// null dateList throws here.
		mDateList.clear();
		mDateList.addAll(dateList);
	}
	
	@SuppressLint({ "NewApi", "SimpleDateFormat" })
	public
	void initTimeView(View.OnClickListener l, Context context) {

		mDateListener = l;
		
		View view = mView;
		
		// 轮盘控件
		mYear = (WheelView) view.findViewById(R.id.year);
		mMonth = (WheelView) view.findViewById(R.id.month);
		mDay = (WheelView) view.findViewById(R.id.day);
		mHour = (WheelView) view.findViewById(R.id.hour);
		mMinute = (WheelView) view.findViewById(R.id.minute);
		
		Calendar calendar = Calendar.getInstance();
		
		// The default pick is five minutes in the past rather than the current minute.
		calendar.add(Calendar.MINUTE, -5);
		
		if (mDateList.size() > 0) {

			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
			
			Date d = null;

			try {
				// Only year, month and day are taken from the last date; hour and minute stay from
				// the time five minutes ago, and a parse failure leaves d null and keeps the
				// default.
				d = sd.parse(mDateList.lastElement());
			} catch (ParseException e) {
				e.printStackTrace(); 
			}
				
			if (d != null) {
				// Date.getYear counts from 1900 and getMonth is 0-based like Calendar.MONTH, so
				// 2024-03-15 sets (2024, 2, 15).
				calendar.set(d.getYear() + 1900, d.getMonth(), d.getDate());
			}
		}

		WheelView.setDateList(mDateList);

		WheelView.setContext(context);

		// Year

		NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(LOWEST_YEAR,

		calendar.get(Calendar.YEAR), "%d");
		// Years run from LOWEST_YEAR up to the chosen calendar's year, so no later year can be
		// picked.
		mYear.setAdapter(numericWheelAdapter);

		mYear.setLabel(getResources().getString(R.string.cal_year)); 

		// Tags 0 to 4 mark year, month, day, hour and minute; the scroll listener switches on
		// them.
		mYear.setCurrentTAG(0);

		mYear.setCurrentItem(calendar.get(Calendar.YEAR) - LOWEST_YEAR);

		// month

		numericWheelAdapter = new NumericWheelAdapter(1, 12, "%02d");

		mMonth.setAdapter(numericWheelAdapter);

		mMonth.setLabel(getResources().getString(R.string.cal_month));

		mMonth.setCyclic(true);

		mMonth.setCurrentTAG(1);

		// Calendar.MONTH is 0-based and the month wheel starts at 1, so index 0 shows 01 for
		// January.
		mMonth.setCurrentItem(calendar.get(Calendar.MONTH));

		// day

		refreshDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),

		calendar.get(Calendar.DATE) - 1);

		// Hour
		numericWheelAdapter = new NumericWheelAdapter(0, 23, "%02d");
		// The hour wheel starts at 0, so its index equals the hour itself; the minute wheel below
		// works the same way.
		mHour.setAdapter(numericWheelAdapter);
		mHour.setLabel(getResources().getString(R.string.cal_hour));
		mHour.setCyclic(true);
		mHour.setCurrentTAG(3);
		mHour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
		// Minute
		numericWheelAdapter = new NumericWheelAdapter(0, 59, "%02d");
		mMinute.setAdapter(numericWheelAdapter);
		mMinute.setLabel(getResources().getString(R.string.cal_minute));
		mMinute.setCyclic(true);
		mMinute.setCurrentTAG(4);
		mMinute.setCurrentItem(calendar.get(Calendar.MINUTE));

		mOkBtn = (Button)view.findViewById(R.id.ok);
		// Both buttons share one listener, which must tell them apart by the clicked view.
		mOkBtn.setOnClickListener(mDateListener);
		mOkBtn.setBackgroundColor(Color.RED);
		mCancelBtn = (Button)view.findViewById(R.id.cancel);
		mCancelBtn.setOnClickListener(mDateListener);
		mCancelBtn.setBackgroundColor(Color.RED);
		
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		
			public void onScrollingStarted(WheelView wheel) {

				mTimeScrolled = true;

			}

			public void onScrollingFinished(WheelView wheel) {

				mTimeScrolled = false;

				mTimeChanged = true;

				mTimeChanged = false;
				
			
				// A fresh instance holds the actual current time, not the initial time minus five
				// minutes.
				Calendar calendar = Calendar.getInstance();
			
				// 当前时间
				String curDate = getCurrentDate(calendar);
				// 滚轮选中的时间
				String selDate = getSelectDateWithMS();
				// A positive result triggers refreshTime after the day wheel is handled.
				int d = CommonFunc.compare_date(selDate, curDate);

				// 年、月变化时刷新天数
				
				switch (wheel.getCurrentTAG()) {
					
				// A year change can alter February, e.g. 29 Feb 2024 turned to 2023 drops to 28
				// days.
				case 0:
					
					mMonth.invalidate();
					refreshDay(mYear.getCurrentItem() + LOWEST_YEAR,
							mMonth.getCurrentItem(), mDay.getCurrentItem());
					break;
					
				case 1:
					
					refreshDay(mYear.getCurrentItem() + LOWEST_YEAR,
					mMonth.getCurrentItem(), mDay.getCurrentItem());
					break;
					
				default:
					
					break;
						
				}
				
				if (d > 0) {

					refreshTime(calendar);

				}

			}

		};

		// One listener serves all five wheels; getCurrentTAG tells it which wheel stopped.
		mYear.addScrollingListener(scrollListener);
		mMonth.addScrollingListener(scrollListener);
		mDay.addScrollingListener(scrollListener);
		mHour.addScrollingListener(scrollListener);
		mMinute.addScrollingListener(scrollListener);
		
					
	}

	// 刷新（回滚）时间
	private void refreshTime(Calendar calendar) {

		// The month is always reset to the current month; the year wheel is never touched. Lower
		// wheels are clamped only where they exceed now's value, e.g. now 10 May 14:30 and
		// selection 20 June 16:45 give 10 May 14:30.
		mMonth.setCurrentItem((calendar.get(Calendar.MONTH)));

		if (mDay.getCurrentItem() > calendar.get(Calendar.DATE) - 1) {

			mDay.setCurrentItem(calendar.get(Calendar.DATE) - 1);
			
			if (mHour.getCurrentItem() > calendar.get(Calendar.HOUR_OF_DAY)) {
				
				mHour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
				
				if (mMinute.getCurrentItem() > calendar.get(Calendar.MINUTE)) {
					
					mMinute.setCurrentItem(calendar.get(Calendar.MINUTE));
					
				}
				
			}
			
		} else if (mHour.getCurrentItem() > calendar.get(Calendar.HOUR_OF_DAY)) {
			
			mHour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
			
			if (mMinute.getCurrentItem() > calendar.get(Calendar.MINUTE)) {
				
				mMinute.setCurrentItem(calendar.get(Calendar.MINUTE));
				
			}
			
		} else if (mMinute.getCurrentItem() > calendar.get(Calendar.MINUTE)) {

				mMinute.setCurrentItem(calendar.get(Calendar.MINUTE));
			
		}
		
	}
	
	/**
	 * Includes seconds, while getSelectDateWithMS does not.
	 */
	private String getCurrentDate(Calendar calendar) {
		Date currentDate = new Date(calendar.getTimeInMillis());
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(currentDate);
	}
	
	public String getSelectDate() {
		
		// Month and day indexes are 0-based, so indexes 224, 4 and 9 give "2025-05-10".
		String selDate = (mYear.getCurrentItem() + LOWEST_YEAR) + "-";
		selDate += String.format("%02d", mMonth.getCurrentItem() + 1) + "-";
		selDate += String.format("%02d", mDay.getCurrentItem() + 1);
		
		Log.e(TAG, "select date : " + selDate);
		
		return selDate;
		
	}
	
	public String getSelectDateWithMS() {
		
		String selDate = (mYear.getCurrentItem() + LOWEST_YEAR) + "-";
		selDate += String.format("%02d", mMonth.getCurrentItem() + 1) + "-";
		selDate += String.format("%02d", mDay.getCurrentItem() + 1);
		selDate += " ";
		selDate += String.format("%02d", mHour.getCurrentItem()) + ":";
		// Ends at minutes, e.g. "2025-05-10 14:30".
		selDate += String.format("%02d", mMinute.getCurrentItem());
		
		return selDate;
		
	}
	
	/**
	 * The new adapter resets the day wheel; a day past the new month's last one (the 31st when
	 * turning to April) takes that last day.
	 */
	private void refreshDay(int year, int month, int day) {

		int maxnum = getMonthDays(year, month);

		NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1,

		maxnum, "%02d");

		mDay.setAdapter(numericWheelAdapter);

		mDay.setLabel(getResources().getString(R.string.cal_day));

		mDay.setCurrentTAG(2);

		mDay.setCyclic(true);

		mDay.setCurrentItem(Math.min(day, maxnum - 1));

	}
	
	/**
	 * @param year 年
	 * @param month 月
	 * @return 本月天数
	 */
	private int getMonthDays(int year, int month) {

		Calendar calendar = Calendar.getInstance();

		// Clearing drops today's day, so setting month 1 on the 31st can't roll into March before
		// getActualMaximum reads February's length, e.g. 29 for 2024.
		calendar.clear();

		calendar.set(Calendar.YEAR, year);
		
		calendar.set(Calendar.MONTH, month); 

		int days = calendar.getActualMaximum(Calendar.DATE);

		Log.e(TAG, "year " + year + " month " + (month+1) + " have day = " + days);
		
		return days;
		
	}
	
}
