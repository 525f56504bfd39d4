// Stand-in for the map SDK's MapController: keeps the zoom of a MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private MapView mapView;
	private float zoom = 12f;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setRotationGesturesEnabled(boolean enabled) {
	}

	public void animateTo(GeoPoint p) {
		setCenter(p);
	}

	/**
	 * No centre is kept and the map does not move, unlike the SDK.
	 */
	public void setCenter(GeoPoint p) {
		mapView.invalidate();
	}

	/** Levels 3 to 19, as the SDK allows. */
	public void setZoom(float level) {
		zoom = Math.max(3f, Math.min(19f, level));
		mapView.invalidate();
	}

	public float getZoomLevel() {
		return zoom;
	}
}
