package com.veldelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import so.eliu.hy.DeviceInfo;
import so.eliu.hy.sqcto.TerminalInfo;

/**
 * Thread that builds one reflected ImageView for a single position; the view is kept in field imageView.
 */
public class LiuwenhaoLoadImage extends Thread{
	int position;
	View convertView;
	ViewGroup parent;
	Context mContext;
	List<TerminalInfo> images;
	
	int viewHeight; // 设置图标的高度
	int viewWidth; // 设置图标的宽度
	
	ImageView imageView;
	List<ImageView> imageViews = new ArrayList<ImageView>();
	
	/**
	 * The image list is kept as a reference and not copied, so position must still be valid when
	 * run executes.
	 */
	LiuwenhaoLoadImage(int position,View convertView,ViewGroup parent,Context mContext,List<TerminalInfo> images,int viewHeight,int viewWidth){
		this.position = position;
		this.convertView = convertView;
		this.parent = parent;
		this.mContext = mContext;
		this.images = images;
		this.viewHeight = viewHeight;
		this.viewWidth = viewWidth;
	}
	
	//加载真实图片
	public Bitmap loadBitmapFromFile(String filePath,String name) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		String strp = DeviceInfo.imagePath.getAbsolutePath()+"/images/" + filePath;
		BitmapFactory.decodeFile(strp, option);

		int wdOriginal = option.outWidth; // 图片宽
		int htOriginal = option.outHeight; // 图片高

		BitmapFactory.Options dstOption;
		Bitmap dstBitmap = null;
		Bitmap dstTmp = null;

		// Outwidth -1 means the file could not be decoded (an empty thumbnail, as while one is
		// being written); it then gets the white tile below.
		if (wdOriginal != -1 && htOriginal != -1) {
			dstOption = new BitmapFactory.Options();
			dstOption.inSampleSize = 1;
			

			// Requires non-zero view dimensions. Example: 1000x500 into 100x100 gives round(10)
			// and round(5), so the sample size is 10.
			if (htOriginal > viewHeight || wdOriginal > viewWidth) {
				int wdSampleSize = Math.round((float) wdOriginal / viewWidth);
				int htSampleSize = Math.round((float) htOriginal / viewHeight);
				dstOption.inSampleSize = Math.max(wdSampleSize, htSampleSize);
			}
			dstTmp = BitmapFactory.decodeFile(strp, dstOption);
		}

		// A file that cannot be decoded becomes a white tile of the view size.
		if (dstTmp == null) {		
			dstBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(dstBitmap);
			canvas.drawColor(Color.WHITE);
			
		} else {				
			dstBitmap = dstTmp.copy(Bitmap.Config.RGB_565, true);
		}
			
		Canvas canvas = new Canvas(dstBitmap);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(22);
		// The name is drawn at the left edge, halfway down.
		canvas.drawText(name, 0, viewHeight / 2, paint);

		return dstBitmap;
	}

	public ImageView createReflectedImages(Context mContext,String filePath,String name) {
		Bitmap originalImage = loadBitmapFromFile(filePath,name);
		final int reflectionGap = 4;
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();

		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		// The bottom half of the image, flipped vertically
		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 2, width, height / 2, matrix, false);

		// Create a new bitmap with room for the gap and the reflection below the original
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, height + reflectionGap + height / 2, Bitmap.Config.ARGB_8888);
		// Create a new Canvas with the new bitmap
		Canvas canvas = new Canvas(bitmapWithReflection);
		// Draw in the original image
		canvas.drawBitmap(originalImage, 0, 0, null);
		// Draw in the gap
		Paint deafaultPaint = new Paint();
		canvas.drawRect(0, height, width, height + reflectionGap, deafaultPaint);
		// Draw in the reflection
		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);
		
		Paint paint = new Paint();		
		canvas.drawText(name, 10, 10, paint);

		ImageView imageview = new ImageView(mContext);		
		imageview.setImageBitmap(bitmapWithReflection);

		return imageview;
	}
	
	@Override
	public void run() {
		// Views are created off the UI thread; this assumes the caller attaches imageView on the UI thread
		// afterwards.
		imageView = createReflectedImages(mContext, images.get(position).thumbName, images.get(position).name);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(viewWidth, viewHeight);// 设置图标的宽高
		imageView.setLayoutParams(layoutParams); // 为View设置布局
		imageView.setScaleType(ImageView.ScaleType.FIT_XY); // 设置图片放大模式
		((BitmapDrawable) imageView.getDrawable()).setAntiAlias(true);
	}
}
