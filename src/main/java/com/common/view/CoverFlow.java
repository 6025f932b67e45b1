package com.common.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

import so.eliu.hy.adapter.ImageAdapter;

/**
 * Gallery whose covers turn away from the centre and shrink with their distance from the
 * selected one (the scale comes from ImageAdapter.getScale).
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

	private Camera mCamera = new Camera();
	private int mMaxRotationAngle = 60;

	public CoverFlow(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		int w = child.getWidth();
		int h = child.getHeight();
		if (w == 0) {
			return true;
		}
		// Distance of the child's centre from the centre of the gallery, in child widths.
		int center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		float distance = (float) (center - (child.getLeft() + w / 2)) / w;
		float angle = Math.max(-mMaxRotationAngle, Math.min(mMaxRotationAngle, distance * mMaxRotationAngle));
		float scale = 1f;
		if (getAdapter() instanceof ImageAdapter) {
			int offset = getFirstVisiblePosition() + indexOfChild(child) - getSelectedItemPosition();
			scale = ((ImageAdapter) getAdapter()).getScale(child == getSelectedView(), offset);
		}
		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.rotateY(angle);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		matrix.preTranslate(-w / 2f, -h / 2f);
		matrix.postScale(scale, scale);
		matrix.postTranslate(w / 2f, h / 2f);
		return true;
	}
}
