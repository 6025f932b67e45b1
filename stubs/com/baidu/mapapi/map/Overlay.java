// Stand-in for the map SDK's Overlay: the type of what a MapView's getOverlays() list holds.
package com.baidu.mapapi.map;

public class Overlay {
}
