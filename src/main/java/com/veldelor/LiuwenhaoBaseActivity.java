/*
 * Abstract Activity base that gives subclasses the shared Universal Image Loader singleton.
 */
package com.veldelor;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class LiuwenhaoBaseActivity extends Activity {
	// 加载图片
	protected ImageLoader imageLoader = ImageLoader.getInstance();// 获取ImageLoader单例对象
}
