/*
 * Pairs an image URL and a text with an ImageView, all set in the constructor and read through
 * getters.
 */
package com.veldelor;

import android.widget.ImageView;

public class LiuwenhaoImageAndText {
	private String imageUrl;
	private String text;
	ImageView imageView;

	public LiuwenhaoImageAndText(String imageUrl, String text, ImageView imageView) {
		this.imageUrl = imageUrl;
		this.text = text;
		this.imageView = imageView;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getText() {
		return text;
	}

	public ImageView getImageView() {
		return imageView;
	}
}
