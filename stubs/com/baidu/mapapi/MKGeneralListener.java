// Stand-in for the map SDK's MKGeneralListener: how BMapManager reports network and key errors.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
