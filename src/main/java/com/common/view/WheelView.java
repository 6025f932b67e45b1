package com.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import so.eliu.hy.widget.OnWheelScrollListener;
import so.eliu.hy.widget.WheelAdapter;

/**
 * A wheel of the adapter's items, the current one in the middle with the label beside it; a
 * vertical drag turns it. The wheels tagged 0 (year), 1 (month) and 2 (day) mark in another colour
 * the items under which the shared date list ("yyyy-MM-dd") has a recording, given the items
 * chosen on the wheels with lower tags.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;
	private static final int TEXT_SIZE_SP = 20;

	private static Vector<String> sDateList = new Vector<String>();
	private static Context sContext;
	// the wheels by tag, so a wheel can read the items chosen on the others
	private static final WheelView[] sWheels = new WheelView[3];

	private WheelAdapter mAdapter;
	private String mLabel;
	private int mTag = -1;
	private int mCurrentItem;
	private boolean mCyclic;
	private List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mLastY;
	private float mOffset;
	private boolean mScrolling;

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public static void setDateList(Vector<String> dateList) {
		sDateList = dateList;
	}

	public static void setContext(Context context) {
		sContext = context;
	}

	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		mCurrentItem = 0;
		mOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setLabel(String label) {
		mLabel = label;
		invalidate();
	}

	public void setCurrentTAG(int tag) {
		mTag = tag;
		if (tag >= 0 && tag < sWheels.length) {
			sWheels[tag] = this;
		}
	}

	public int getCurrentTAG() {
		return mTag;
	}

	/**
	 * An index out of range wraps round on a cyclic wheel and is ignored on another.
	 */
	public void setCurrentItem(int index) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!mCyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		mCurrentItem = index;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	private int itemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private float textSize() {
		Context context = sContext != null ? sContext : getContext();
		return TEXT_SIZE_SP * context.getResources().getDisplayMetrics().scaledDensity;
	}

	private int itemHeight() {
		return Math.max(1, getHeight() > 0 ? getHeight() / VISIBLE_ITEMS : (int) (textSize() * 2));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mPaint.setTextSize(textSize());
		int chars = mAdapter == null ? 0 : mAdapter.getMaximumLength();
		float width = mPaint.measureText("0") * (Math.max(chars, 2) + 1);
		if (mLabel != null) {
			width += mPaint.measureText(mLabel);
		}
		setMeasuredDimension(resolveSize((int) width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize((int) (textSize() * 2) * VISIBLE_ITEMS, heightMeasureSpec));
	}

	/**
	 * Whether the date list holds a date under this wheel's item at index.
	 */
	private boolean hasRecord(int index) {
		if (mTag < 0 || mTag >= sWheels.length || sDateList == null) {
			return false;
		}
		StringBuilder prefix = new StringBuilder();
		for (int i = 0; i < mTag; i++) {
			WheelView wheel = sWheels[i];
			if (wheel == null || wheel.mAdapter == null) {
				return false;
			}
			prefix.append(wheel.mAdapter.getItem(wheel.mCurrentItem)).append('-');
		}
		prefix.append(mAdapter.getItem(index));
		for (String date : sDateList) {
			if (date.startsWith(prefix.toString())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = itemsCount();
		int itemHeight = itemHeight();
		int centerY = getHeight() / 2;
		mPaint.setTextSize(textSize());
		mPaint.setColor(0x22000000);
		canvas.drawRect(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, mPaint);
		if (count == 0) {
			return;
		}
		mPaint.setTextAlign(Paint.Align.CENTER);
		float itemX = (getWidth() - (mLabel == null ? 0 : mPaint.measureText(mLabel))) / 2;
		float baseline = -(mPaint.ascent() + mPaint.descent()) / 2;
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = mCurrentItem + i;
			if (mCyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = mAdapter.getItem(index);
			if (text == null) {
				continue;
			}
			if (hasRecord(index)) {
				mPaint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
			} else {
				mPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			}
			canvas.drawText(text, itemX, centerY + i * itemHeight + mOffset + baseline, mPaint);
		}
		if (mLabel != null) {
			mPaint.setColor(Color.BLACK);
			mPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(mLabel, getWidth() - getPaddingRight(), centerY + baseline, mPaint);
		}
	}

	/**
	 * Dragging down brings the previous items to the middle, dragging up the next ones; the wheel
	 * settles on the middle item when the finger lifts.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || itemsCount() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mLastY;
			mLastY = event.getY();
			if (dy == 0) {
				break;
			}
			if (!mScrolling) {
				mScrolling = true;
				for (OnWheelScrollListener l : mScrollingListeners) {
					l.onScrollingStarted(this);
				}
			}
			turn(dy);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mOffset = 0;
			invalidate();
			if (mScrolling) {
				mScrolling = false;
				for (OnWheelScrollListener l : mScrollingListeners) {
					l.onScrollingFinished(this);
				}
			}
			break;
		}
		return true;
	}

	private void turn(float dy) {
		int count = itemsCount();
		int itemHeight = itemHeight();
		mOffset += dy;
		while (mOffset > itemHeight / 2f) {
			if (!mCyclic && mCurrentItem == 0) {
				mOffset = itemHeight / 2f;
				return;
			}
			mCurrentItem = (mCurrentItem - 1 + count) % count;
			mOffset -= itemHeight;
		}
		while (mOffset < -itemHeight / 2f) {
			if (!mCyclic && mCurrentItem == count - 1) {
				mOffset = -itemHeight / 2f;
				return;
			}
			mCurrentItem = (mCurrentItem + 1) % count;
			mOffset += itemHeight;
		}
	}
}
