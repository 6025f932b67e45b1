// Stand-in for the map SDK's PopupClickListener: told which part of a PopupOverlay's bubble was
// clicked.
package com.baidu.mapapi.map;

public interface PopupClickListener {
	void onClickedPopup(int index);
}
