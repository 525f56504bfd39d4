package com.baidu.mapapi.utils;

import static org.junit.Assert.assertEquals;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import org.junit.Test;

public class DistanceUtilTest {
	@Test
	public void knownDistances() {
		// One degree along a meridian: 6371 km * pi / 180.
		assertEquals(111195, DistanceUtil.getDistance(new GeoPoint(30000000, 116000000),
				new GeoPoint(31000000, 116000000)), 1);
		// Paris to London, about 343.5 km.
		assertEquals(343500, DistanceUtil.getDistance(new GeoPoint(48856600, 2352200),
				new GeoPoint(51507400, -127800)), 1000);
		assertEquals(0, DistanceUtil.getDistance(new GeoPoint(39915000, 116404000),
				new GeoPoint(39915000, 116404000)), 0);
	}
}
