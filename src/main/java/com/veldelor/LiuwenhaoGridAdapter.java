/*
 * Supplies the cells of a device grid from TerminalInfo items added through addItem. Every
 * getCount call rebuilds shownImages from images, either keeping the favourites listed in
 * MyApplication.listOfID or filtering by the group choice in MyApplication.strOfChoice and
 * mapOfChoice, and publishes the result to MyApplication.listOfShownImages. getItem, getView,
 * change and isItemLoaded all index that rebuilt list, so getCount must have run first. getView
 * decodes each thumbnail from DeviceInfo.imagePath/images through createReflectedImages and
 * loadBitmapFromFile, sized by viewWidth and viewHeight, which must be set beforehand because
 * Bitmap.createBitmap rejects a zero size for the fallback tile.
 */
package com.veldelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.eliu.hy.DeviceInfo;
import so.eliu.hy.MyApplication;
import so.eliu.hy.R;
import so.eliu.hy.domain.DeviceGroups;
import so.eliu.hy.sqcto.TerminalInfo;

public class LiuwenhaoGridAdapter extends BaseAdapter {

	public Context mContext;
	/**
	 * Every item ever added; shownImages is rebuilt from it on each getCount call.
	 */
	public ArrayList<TerminalInfo> images = new ArrayList<TerminalInfo>();	
	/**
	 * May be null after getCount when canShowDev finds no group map, or the same instance as
	 * images when the choice is main.
	 */
	public ArrayList<TerminalInfo> shownImages = new ArrayList<TerminalInfo>();
	/**
	 * Filled only by addThumbName and emptied by clear; nothing else in this class reads it.
	 */
	List<String> list = new ArrayList<String>();
	
	LiuwenhaoGridView liuwenhaoGridView;

	int viewHeight; // 设置图标的高度
	int viewWidth; // 设置图标的宽度

	/**
	 * Filled by addBitmap keyed by thumbName; getView decodes from disk on every bind without
	 * consulting it.
	 */
	HashMap<String, SoftReference<Bitmap>> imageCache = null;
	SoftReference<Bitmap> srf = null;

	LayoutInflater layoutInflater;

	int mGalleryItemBackground;

	static LiuwenhaoGridAdapter instance;// 最近创建的适配器实例
	

	public LiuwenhaoGridAdapter(Context context) {
		instance = this;
		mContext = context;
		layoutInflater = LayoutInflater.from(context);
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public void setViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
	}

	public void addItem(TerminalInfo terminalInfo) {
		images.add(terminalInfo);
	}
	
		/**
		 * Holds the bitmap built by the latest getView call; each bind overwrites it.
		 */
		private Bitmap bitmap;
		// 将修改后的名称写入当前位置的设备
		public void change() {
			// MyApplication.location is a position in the shown list, shownImages; the rename is
			// applied once.
			shownImages.get(MyApplication.location).name = MyApplication.afterMod;
			// Clearing it stops the check at the top of getView from calling change again on the
			// next bind.
			MyApplication.afterMod = null;
		}

	public void addThumbName(String thumbName) {
		list.add(thumbName);
	}

	/**
	 * shownImages is left as is here and is rebuilt from the emptied images on the next getCount.
	 */
	public void clear() {
		images.clear();
		list.clear();
	}

	// 实现基类中要重写的方法
	public int getCount() {
		// A null result from canShowDev returns 0 before the shared list is published, so
		// MyApplication.listOfShownImages keeps its previous value then.
		if(MyApplication.isCollection){//是否加载可显示的设备，加载收藏的设备
			shownImages = collection(images, MyApplication.listOfID);
		}else{
			shownImages = canShowDev(images, MyApplication.strOfChoice);
			if(shownImages == null){
				return 0;
			}
		}
		MyApplication.listOfShownImages = shownImages;
		return shownImages.size();
	}

	// 得到一个列表中一个指定索引的项
	public Object getItem(int position) {
		return shownImages.get(position);
	}

	// 得到选中项的id
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A pending rename is applied on the next row bind.
		if(MyApplication.afterMod != null){
			change();
		}
		
		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_selectadapter, null);
			holder.iv_item_selectadapter = (ImageView) convertView.findViewById(R.id.iv_item_selectadapter);
			holder.iv_item_sletecy_num = (ImageView) convertView.findViewById(R.id.iv_item_sletecy_num);
			holder.tv_item_selectadapter = (TextView) convertView.findViewById(R.id.tv_item_selectadapter);
			holder.tv_item_select_num = (TextView) convertView.findViewById(R.id.tv_item_select_num);
			convertView.setTag(holder);
		}
		// The badge shows only for a non-null count other than "0"; "0".equals(null) is false, so
		// the null check still hides a null count.
		if(!"0".equals(shownImages.get(position).ringNum) && shownImages.get(position).ringNum != null){
			holder.tv_item_select_num.setText(shownImages.get(position).ringNum);
			holder.tv_item_select_num.setVisibility(View.VISIBLE);
			holder.iv_item_sletecy_num.setVisibility(View.VISIBLE);
		}else{
			holder.tv_item_select_num.setVisibility(View.GONE);
			holder.iv_item_sletecy_num.setVisibility(View.GONE);
		}		
		// The empty name has no effect here, since this class's loadBitmapFromFile never draws it.
		bitmap = createReflectedImages(mContext, shownImages.get(position).thumbName, "");
		holder.iv_item_selectadapter.setImageBitmap(bitmap);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);// 设置图标的宽高
		holder.iv_item_selectadapter.setLayoutParams(layoutParams); // 为View设置布局
		holder.iv_item_selectadapter.setScaleType(ImageView.ScaleType.FIT_XY); // 设置图片放大模式
		((BitmapDrawable) holder.iv_item_selectadapter.getDrawable()).setAntiAlias(true);
		holder.iv_item_selectadapter.setImageBitmap(bitmap);
		// Any result other than "200", including null, gives grey text.
		if(!"200".equals(shownImages.get(position).result)){
			holder.tv_item_selectadapter.setTextColor(Color.GRAY);
		}else{
			holder.tv_item_selectadapter.setTextColor(Color.BLACK);
		}
		holder.tv_item_selectadapter.setText(shownImages.get(position).name);
		return convertView;
	}

	/**
	 * The arguments are ignored; every item in shownImages is decoded and cached by thumbName, with a
	 * later duplicate name replacing an earlier one.
	 */
	public HashMap<String, SoftReference<Bitmap>> addBitmap(String filePath,String name) {
		// Each entry is a SoftReference, so the garbage collector may clear cached bitmaps under
		// memory pressure; the returned map is the same instance each call.
		for(int i = 0;i<shownImages.size();i++){
			srf = new SoftReference<Bitmap>(loadBitmapFromFile(shownImages.get(i).thumbName,shownImages.get(i).name));
			imageCache.put(shownImages.get(i).thumbName, srf);
		}					
		return imageCache;
	}

	public Bitmap loadBitmapFromFile(String filePath,String name) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		// This first pass only reads the image size into outWidth and outHeight without allocating
		// pixels.
		option.inJustDecodeBounds = true;
		option.inPurgeable = true;
		String strp = DeviceInfo.imagePath.getAbsolutePath()+"/images/" + filePath;
		BitmapFactory.decodeFile(strp, option);

		int wdOriginal = option.outWidth; // 图片宽
		int htOriginal = option.outHeight; // 图片高

		BitmapFactory.Options dstOption;
		Bitmap dstBitmap = null;
		Bitmap dstTmp = null;

		if (wdOriginal != -1 && htOriginal != -1) {
			dstOption = new BitmapFactory.Options();
			// Images no larger than the view keep this factor: an 80x60 image in a 100x100 view
			// decodes at 20x15.
			dstOption.inSampleSize = 4;
			

			// Example: 400x300 in a 100x100 view gives round(4.0)=4 and round(3.0)=3, so
			// inSampleSize 4 and a 100x75 result; the decoder rounds other factors down to a power
			// of two.
			if (htOriginal > viewHeight || wdOriginal > viewWidth) {
				int wdSampleSize = Math.round((float) wdOriginal / viewWidth);
				int htSampleSize = Math.round((float) htOriginal / viewHeight);
				dstOption.inSampleSize = Math.max(wdSampleSize, htSampleSize);
			}
			dstTmp = BitmapFactory.decodeFile(strp, dstOption);
		}

		// A file that gives no bitmap (bounds -1: an empty thumbnail, as while one is being
		// written) becomes a grey tile of the view size.
		if (dstTmp == null) {		
			dstBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(dstBitmap);
			canvas.drawColor(Color.GRAY);
			
		} else {				
			// The copy is a mutable RGB_565 bitmap, so callers may draw on it.
			dstBitmap = dstTmp.copy(Bitmap.Config.RGB_565, true);
		}

		return dstBitmap;
	}
	
	static class ViewHolder {
		ImageView iv_item_selectadapter;
		ImageView iv_item_sletecy_num;
		TextView tv_item_selectadapter;
		TextView tv_item_select_num;
	}

	public Bitmap createReflectedImages(Context mContext, String filePath,String name) {
		// The output takes the decoded size, such as 100x75 in the example above, or the view size
		// for the grey tile.
		Bitmap originalImage = loadBitmapFromFile(filePath,name);
		final int reflectionGap = 4;
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();

		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);

		// Create a new bitmap with the same size as the original
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		// Create a new Canvas with the new bitmap
		Canvas canvas = new Canvas(bitmapWithReflection);
		// Draw in the original image
		canvas.drawBitmap(originalImage, 0, 0, null);
		// Draw in the gap
		Paint deafaultPaint = new Paint();
		canvas.drawRect(0, height, width, height + reflectionGap, deafaultPaint);

		return bitmapWithReflection;
	}
	
	/**
	 * 判断指定项的缩略图文件是否存在
	 * 
	 * @param aItemIdx
	 *            选中的项
	 * @return
	 */
	public boolean isItemLoaded(int aItemIdx) {
		// Same directory and name rule as loadBitmapFromFile, so true means the file exists, not
		// that it decodes.
		String appIconFn = DeviceInfo.imagePath.getAbsolutePath()+"/images/" + shownImages.get(aItemIdx).thumbName;
		File appIconFile = new File(appIconFn);
		return appIconFile.exists();
	}
	
	/**
	 * 从所有的dev中筛选出选中的项
	 * @param total 所有的dev
	 * @param ids 选中的项
	 * @return 结果
	 */
	public ArrayList<TerminalInfo> collection(ArrayList<TerminalInfo> total,ArrayList<String> ids){
		ArrayList<TerminalInfo> temp = new ArrayList<TerminalInfo>();
		// Results follow the order of total; an id listed twice in ids adds its item twice, and a
		// null id in total throws.
		for(int i = 0;i < total.size();i++){
			for(int j = 0;j < ids.size();j++){
				if(total.get(i).id.equals(ids.get(j))){
					temp.add(total.get(i));					
				}
			}
		}
		return temp;
	}
	
	/**
	 * 根据选择的条件，从总的dev中筛选出需要加载的dev
	 * 
	 * @param devices 所有的dev
	 * @param str 筛选的条件，默认为“main”
	 * @return 结果
	 */
	public ArrayList<TerminalInfo> canShowDev(ArrayList<TerminalInfo> devices,String str){
		// A null result here makes getCount report zero items.
		if(MyApplication.mapOfChoice == null){
			devices = null;
		}
		else{
			// A null choice is treated as main, which returns the input list itself unfiltered.
			if(str == null){
				str = "main";
			}
			ArrayList<TerminalInfo> temp = new ArrayList<TerminalInfo>();
			if(!str.equals("main")){
				for(int i = 0;i < devices.size();i++){
					TerminalInfo terminalInfo = devices.get(i);
					//绑定在联系人下的
					if(!"00000000-0000-0000-0000-000000000000".equals(terminalInfo.groupID)){
						// A choice with no entry in mapOfChoice adds nothing, giving an empty list
						// rather than null.
						if(MyApplication.mapOfChoice.get(str) != null){
							for(int j = 0;j < MyApplication.mapOfChoice.get(str).size();j++){
								// An item is added once per matching group in the chosen list, so
								// repeated group ids repeat it.
								if(MyApplication.mapOfChoice.get(str).get(j).id.equals(terminalInfo.groupID)){
									temp.add(terminalInfo);
								}
							}
						}					
					}
				}
				devices = temp;
			}
		}
		return devices;
	}
}
