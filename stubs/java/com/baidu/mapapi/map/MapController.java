// Stand-in for the map SDK's MapController: keeps the centre and zoom of a MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private MapView mapView;
	private GeoPoint center;
	private float zoom = 12f;
	private boolean rotation = true;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setRotationGesturesEnabled(boolean enabled) {
		rotation = enabled;
	}

	public void animateTo(GeoPoint p) {
		setCenter(p);
	}

	public void setCenter(GeoPoint p) {
		center = p;
		mapView.invalidate();
	}

	/** Levels 3 to 19, as the SDK allows. */
	public void setZoom(float level) {
		zoom = Math.max(3f, Math.min(19f, level));
		mapView.invalidate();
	}

	public GeoPoint getCenter() {
		return center;
	}

	public float getZoomLevel() {
		return zoom;
	}
}
