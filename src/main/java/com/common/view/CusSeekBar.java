/*
 * A SeekBar that ignores touch input until setSeekabled(true) is called. Every constructor starts
 * it locked, so dragging only reaches the normal SeekBar handling after that switch.
 */
package com.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class CusSeekBar extends SeekBar{

	public boolean mIsSeekabled;
	
	public CusSeekBar(Context context) {
		super(context);
		this.mIsSeekabled = false;
	}
	
	public CusSeekBar(Context context, AttributeSet attrs){
		super(context, attrs);
		this.mIsSeekabled = false;
	}
	
	public CusSeekBar(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.mIsSeekabled = false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(mIsSeekabled){
			return super.onTouchEvent(event);
		}else{
			// Returning false declines the gesture, so the rest of it is not delivered here and
			// the thumb stays where the code last put it.
			return false;
		}
	}
	
	public void setSeekabled(boolean isSeek){
		this.mIsSeekabled = isSeek;
	}
}
