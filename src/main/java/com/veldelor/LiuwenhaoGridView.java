/*
 * Grid view that enables static child transformations in each of its three constructors, so
 * ViewGroup will ask getChildStaticTransformation for a per-child transformation while drawing. It
 * stores coverflow settings, alpha mode, circle mode, a maximum rotation angle of 60 and a maximum
 * zoom of -320, behind plain getters and setters, plus a Camera and helpers that locate the
 * horizontal centre of the grid and of a child.
 */
package com.veldelor;

import android.content.Context;
import android.graphics.Camera;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class LiuwenhaoGridView extends GridView{
	private boolean mAlphaMode = false;
	private Camera mCamera = new Camera();
	private boolean mCircleMode = false;
	private int mCoverflowCenter;
	private int mMaxRotationAngle = 60;
	private int mMaxZoom = -320;
	
	
	public LiuwenhaoGridView(Context context)
	  {
	    super(context);
	    setStaticTransformationsEnabled(true);
	  }
	  
	  
	  public LiuwenhaoGridView(Context context, AttributeSet attrs)
	  {
	    super(context, attrs);
	    setStaticTransformationsEnabled(true);
	  }
	  
	  
	  public LiuwenhaoGridView(Context context, AttributeSet attrs, int defStyle)
	  {
	    super(context, attrs, defStyle);
	    setStaticTransformationsEnabled(true);
	  }
	  
	  private int getCenterOfCoverflow()
	  {
	    // Centre of the area inside the padding: width 500 with paddings 10 and 20 gives 470/2+10
	    // = 245.
	    return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	  }
	  
	  private static int getCenterOfView(View view)
	  {
	    // Measured in the parent's coordinates, matching getCenterOfCoverflow.
	    return view.getLeft() + view.getWidth() / 2;
	  }
	  
	  
	  public boolean getAlphaMode()
	  {
	    return mAlphaMode;
	  }
	  
	  public boolean getCircleMode()
	  {
	    return mCircleMode;
	  }
	  
	  public int getMaxRotationAngle()
	  {
	    return mMaxRotationAngle;
	  }
	  
	  public int getMaxZoom()
	  {
	    return mMaxZoom;
	  }
	  
	  public void setAlphaMode(boolean alphaMode)
	  {
	    mAlphaMode = alphaMode;
	  }
	  
	  public void setCircleMode(boolean circleMode)
	  {
	    mCircleMode = circleMode;
	  }
	  
	  public void setMaxRotationAngle(int maxRotationAngle)
	  {
	    mMaxRotationAngle = maxRotationAngle;
	  }
	  
	  public void setMaxZoom(int maxZoom)
	  {
	    mMaxZoom = maxZoom;
	  }
}
