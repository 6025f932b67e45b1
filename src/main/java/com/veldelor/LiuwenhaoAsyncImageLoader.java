package com.veldelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.util.Random;

import so.eliu.hy.DeviceInfo;

/**
 * Decodes thumbnails from the device image folder, stamps a name on them and hands ImageViews back
 * through a callback after a random delay.
 */
@Deprecated
public class LiuwenhaoAsyncImageLoader {

	
	int viewHeight; // 设置图标的高度
	int viewWidth; // 设置图标的宽度
	
	public Bitmap loadBitmapFromFile(String filePath,String name) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		// First pass reads only the dimensions, so no pixel memory is allocated for oversized
		// files.
		option.inJustDecodeBounds = true;
		String strp = DeviceInfo.imagePath.getAbsolutePath()+"/images/" + filePath;
		BitmapFactory.decodeFile(strp, option);

		int wdOriginal = option.outWidth; // 图片宽
		int htOriginal = option.outHeight; // 图片高

		BitmapFactory.Options dstOption;
		Bitmap dstBitmap = null;
		Bitmap dstTmp = null;

		// BitmapFactory reports -1 when the file cannot be decoded (an empty thumbnail, as while
		// one is being written); it then gets the white tile below.
		if (wdOriginal != -1 && htOriginal != -1) {
			dstOption = new BitmapFactory.Options();
			dstOption.inSampleSize = 1;
			

			// viewWidth and viewHeight must be set above zero before this runs, or the divisions
			// give infinity or NaN. Example: 800x600 into 200x150 gives inSampleSize 4.
			if (htOriginal > viewHeight || wdOriginal > viewWidth) {
				int wdSampleSize = Math.round((float) wdOriginal / viewWidth);
				int htSampleSize = Math.round((float) htOriginal / viewHeight);
				dstOption.inSampleSize = Math.max(wdSampleSize, htSampleSize);
			}
			dstTmp = BitmapFactory.decodeFile(strp, dstOption);
		}

		// A file that gives no bitmap is replaced by a blank white tile of the view size.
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
		// The name is drawn at the vertical middle in 22px black text; a null name would throw
		// here.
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

		// Create a new bitmap with the same size as the original
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Create a new Canvas with the new bitmap
		Canvas canvas = new Canvas(bitmapWithReflection);
		// Draw in the original image
		canvas.drawBitmap(originalImage, 0, 0, null);
		// Draw in the gap
		Paint deafaultPaint = new Paint();
		// This rectangle lies below the bitmap's height, so it falls outside the canvas and draws
		// nothing.
		canvas.drawRect(0, height, width, height + reflectionGap, deafaultPaint);
		
		Paint paint = new Paint();		
		canvas.drawText(name, 10, 10, paint);

		ImageView imageview = new ImageView(mContext);		
		imageview.setImageBitmap(bitmapWithReflection);

		return imageview;
	}

	public interface ImageCallback {
		public void imageLoaded(ImageView imageView);
	}
	
	
	/**
	 * 
	 * @param mContext      调用本方法的Activity
	 * @param path          文件名
	 * @param name			要显示的名字
	 * @param imageCallback 当获取图片成功后的回调方法
	 * @return 总是返回null，结果通过回调传递
	 */
	public ImageView loadImageView(final Context mContext,final String path,final String name,final ImageCallback imageCallback) {	
		// The Handler binds to the calling thread's Looper, so this method must be called from a
		// thread that has one, such as the UI thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((ImageView) message.obj);
			}
		};
		new Thread() {
			public void run() {
				// The ImageView is built on a worker thread, not the UI thread.
				ImageView imageView = loadImageFromUrl(mContext, path, name);
				Message message = handler.obtainMessage(0, imageView);
				try {
					// A random wait of 0 to 2999 ms comes before delivery, so callbacks arrive out
					// of order.
					int sleepTime = new Random().nextInt(3000);
					Thread.sleep(sleepTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
		// The result is only delivered through imageCallback.
		return null;
	}

	public ImageView loadImageFromUrl(Context mContext, String url,String name) {
		return createReflectedImages(mContext,url,name);
	}
}
