/*
 * Gallery adapter that shows one picture per TerminalInfo. The thumbnail file under
 * DeviceInfo.imagePath/images is decoded at roughly the view size, the terminal's name is drawn on
 * it, and a fading mirror reflection is added below. Callers fill the list through addItem,
 * addItems and clear. Each getView call builds its bitmap and view from scratch. isItemLoaded
 * tells whether a thumbnail file exists yet.
 */
package so.eliu.hy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import so.eliu.hy.DeviceInfo;
import so.eliu.hy.sqcto.TerminalInfo;

public class ImageAdapter extends BaseAdapter {
	private List<TerminalInfo> images = new ArrayList<TerminalInfo>();
	private Context mContext;
	private int viewWidth;
	private int viewHeight;
	int mGalleryItemBackground;

	public ImageAdapter(Context c,
			int width, int height) {
		mContext = c;
		this.viewWidth = width;
		this.viewHeight = height;
	}
	
	/**
	 * Decodes in two passes: the first reads only the dimensions, the second decodes downsampled.
	 * Example: a 640x480 file for a 160x120 view gives ratios 4 and 4, so inSampleSize is 4. A
	 * ratio that rounds to 0 is outweighed by the other ratio, and BitmapFactory treats values up
	 * to 1 as no scaling.
	 */
	private Bitmap loadBitmapFromFile(String filename,String text)
	{
		BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        String str = new String(DeviceInfo.imagePath.getAbsolutePath()+"/images/"+filename);
        
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and returns no
        // bitmap.
        Bitmap bmp = BitmapFactory.decodeFile(str, option);  
	    int imgWidth = option.outWidth;
	    int imgHeight = option.outHeight;
        // outWidth/outHeight stay -1 when the file is missing or cannot be decoded (an empty file
        // while a thumbnail is being written); the placeholder below is then drawn.
        bmp=null;
        if(imgWidth != -1 && imgHeight != -1) {
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inSampleSize = 1;
	        if(imgHeight>viewHeight || imgWidth>viewWidth) {
	            int ratio1 = Math.round((float)imgWidth / (float) viewWidth);
	            int ratio2 = Math.round((float)imgHeight / (float) viewHeight);
	            opts.inSampleSize = Math.max(ratio1, ratio2);  // 用原尺寸的几分之一来decode
	        }   
	        bmp = BitmapFactory.decodeFile(str,opts);
        }
	        if (null == bmp) {
	            // A file that gives no bitmap gets a white placeholder, so the title text always
	            // has a surface.
	            bmp = Bitmap.createBitmap(viewWidth,viewHeight,Config.RGB_565);
	            Canvas blankCanvas = new Canvas(bmp);
	            blankCanvas.drawColor(Color.WHITE);
	        } else {
	            // Decoded bitmaps are immutable, and Canvas needs a mutable one to draw the text.
	            bmp = bmp.copy(Config.RGB_565,true);
	        }
	        // draw the title text
	        Canvas canvas = new Canvas(bmp);
	        Paint tPaint = new Paint();
	        tPaint.setColor(Color.BLACK);
	        tPaint.setTextSize(22);
	        // The text baseline sits at half the view height, not half the bitmap height, and the
	        // two can differ after sampling.
	        canvas.drawText(text, 0, viewHeight/2, tPaint);	        
        return bmp;
	}
	
	public void addItem(TerminalInfo it) { images.add(it); }
	public void addItems(Collection<TerminalInfo> its) { images.addAll(its); }
	public void clear() { images.clear(); }
	
	 /**
	  * Output is 1.5 times the source height: the source, a 4px gap, then its lower half flipped.
	  * For height 120, rows 60 to 119 are mirrored and drawn at y 124 in a 180-tall bitmap.
	  */
	 public ImageView createReflectedImages(Context mContext,String fileName,String name) {   
		 Bitmap originalImage = loadBitmapFromFile(fileName,name);
		 final int reflectionGap = 4;   
		 int width = originalImage.getWidth();   
		 int height = originalImage.getHeight();

		 Matrix matrix = new Matrix();   
		 matrix.preScale(1, -1);   

		 Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height/2, width, height/2, matrix, false);   

		 Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height/2), Config.ARGB_8888);   

		 Canvas canvas = new Canvas(bitmapWithReflection);   
		 canvas.drawBitmap(originalImage, 0, 0, null);   
		 Paint deafaultPaint = new Paint();   
        // The default paint is opaque black, so the gap shows as a black strip.
        canvas.drawRect(0, height, width, height + reflectionGap, deafaultPaint);
        canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

		 Paint paint = new Paint();   
		 LinearGradient shader = new LinearGradient(0, originalImage.getHeight(),  0, bitmapWithReflection.getHeight() + reflectionGap,   
				 0x70ffffff, 0x00ffffff, TileMode.MIRROR);   
		 paint.setShader(shader);   

		 // DST_IN keeps the pixels already drawn but scales their alpha by the gradient, which
		 // runs from 0x70 at the top of the reflection to 0 at the bottom.
		 paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));   
		 canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);   

		 ImageView imageView = new ImageView(mContext);   
		 imageView.setImageBitmap(bitmapWithReflection);   

		 return imageView; 
    }
	 
	public int getCount() {
		return images.size();
	}

	public Object getItem(int position) {
		return images.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	/**
	 * Example: offset 0 gives 1, offset 1 or -1 gives 0.5, offset 2 gives 0.25. focused does not
	 * change the result.
	 */
	public float getScale(boolean focused, int offset) {
		  /* Formula: 1 / (2 ^ offset) */
		  return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
	} 
	
	/**
	 * Every call decodes the thumbnail again and makes a new ImageView; convertView is not reused.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		imageView= createReflectedImages(mContext, images.get(position).thumbName,images.get(position).name);
		imageView.setLayoutParams(new Gallery.LayoutParams(viewWidth, viewHeight));
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		((BitmapDrawable)imageView.getDrawable()).setAntiAlias(true);

		return imageView;
	}
	/**
	 * Checks only that the file exists. An empty file still counts, and loadBitmapFromFile then
	 * draws the white placeholder.
	 */
	public boolean isItemLoaded(int itemIdx) {
		File f = new File(DeviceInfo.imagePath.getAbsolutePath()+"/images/"+images.get(itemIdx).thumbName);
		
		return f.exists();
	}
}
