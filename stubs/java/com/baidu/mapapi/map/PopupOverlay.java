// Stand-in for the map SDK's PopupOverlay: one bitmap bubble above a point of a MapView.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay extends Overlay {
	private MapView mapView;
	private PopupClickListener listener;
	private Bitmap bitmap;
	private GeoPoint point;
	private int yOffset;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		this.mapView = mapView;
		this.listener = listener;
	}

	/** Shows the bubble; the map view keeps one popup at a time, as the SDK does. */
	public void showPopup(Bitmap bmp, GeoPoint p, int yOffset) {
		this.bitmap = bmp;
		this.point = p;
		this.yOffset = yOffset;
		mapView.setPopup(this);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
