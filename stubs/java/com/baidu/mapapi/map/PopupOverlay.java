// Stand-in for the map SDK's PopupOverlay: one bubble above a point of a MapView (no bitmap drawn).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay extends Overlay {
	private MapView mapView;
	private GeoPoint point;

	/**
	 * The listener is dropped, so clicks never reach it, unlike the SDK.
	 */
	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		this.mapView = mapView;
	}

	/** Shows the bubble; the map view keeps one popup at a time, as the SDK does. */
	public void showPopup(Bitmap bmp, GeoPoint p, int yOffset) {
		this.point = p;
		mapView.setPopup(this);
	}

	public GeoPoint getPoint() {
		return point;
	}
}
