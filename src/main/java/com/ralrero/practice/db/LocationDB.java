/*
 * Builds a teacher's student map data from the local database: it reads the teacher's student
 * rows, skips repeated ids, parses each gpscode and converts it to a microdegree GeoPoint. The
 * corner helpers return the min and max of those points to frame the map. showError maps a
 * location result code to a message.
 */
package com.ralrero.practice.db;

import com.baidu.location.BDLocation;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.ralrero.practice.domain.LocationInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @Description 学生定位信息
 */
public class LocationDB {

	/**
	 * @Description 获取老师名下已上传定位的学生(gpscode 为 "纬度,经度")
	 */
	public static ArrayList<LocationInfo> getLocationList(String teacherId) {
		ArrayList<LocationInfo> list = new ArrayList<LocationInfo>();
		// Ids already added; contains is a linear scan, fine for class-sized lists.
		ArrayList<String> added = new ArrayList<String>();
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		ArrayList<HashMap<String, String>> students = dbs.getMyStudent(teacherId);
		for (HashMap<String, String> student : students) {
			String userId = student.get(DBOperationDB.TABLE_RELATION_USER);
			// 同一学生可能在多个老师组中
			if (added.contains(userId)) {
				continue;
			}
			HashMap<String, String> user = dbs.selectUser(userId);
			String gps = user.get(DBOperationDB.TABLE_USER_GPSCODE);
			if (gps == null) {
				continue;
			}
			// For example, "30.5, 114.3" becomes 30,500,000 and 114,300,000 microdegrees; the int
			// cast truncates toward zero. One part or non-numeric text throws, the student is
			// skipped and not marked added, so a later duplicate row is tried again.
			String[] latLng = gps.split(",");
			try {
				double lat = Double.parseDouble(latLng[0].trim());
				double lng = Double.parseDouble(latLng[1].trim());
				GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
				// 实习地址
				list.add(new LocationInfo(userId, user.get(DBOperationDB.TABLE_USER_TRUENAME),
						user.get(DBOperationDB.TABLE_USER_ADDRESS), point));
				added.add(userId);
			} catch (RuntimeException e) {
				// 未上传或格式不对
			}
		}
		// The database is closed only after the loop; the whole list is built in one open session.
		dbs.closeDb();
		return list;
	}
	
	/**
	 * @Description 所有位置所在矩形的左下角
	 */
	public static GeoPoint getLeftBottom(ArrayList<LocationInfo> list) {
		// An empty list returns (MAX_VALUE, MAX_VALUE), so callers should check for emptiness
		// first.
		int lat = Integer.MAX_VALUE;
		int lng = Integer.MAX_VALUE;
		for (LocationInfo info : list) {
			lat = Math.min(lat, info.getLocation().getLatitudeE6());
			lng = Math.min(lng, info.getLocation().getLongitudeE6());
		}
		return new GeoPoint(lat, lng);
	}
	
	/**
	 * @Description 所有位置所在矩形的右上角
	 */
	public static GeoPoint getRightTop(ArrayList<LocationInfo> list) {
		// An empty list returns (MIN_VALUE, MIN_VALUE).
		int lat = Integer.MIN_VALUE;
		int lng = Integer.MIN_VALUE;
		for (LocationInfo info : list) {
			lat = Math.max(lat, info.getLocation().getLatitudeE6());
			lng = Math.max(lng, info.getLocation().getLongitudeE6());
		}
		return new GeoPoint(lat, lng);
	}
	
	/**
	 * @Description 定位结果类型对应的提示
	 */
	public static String showError(int locType) {
		// Codes not listed go to the default branch, where both ranges are inclusive; anything
		// else gets the generic failure text.
		switch (locType) {
		case BDLocation.TypeGpsLocation:
			return "GPS定位成功";
		case 65:
			return "定位成功(缓存结果)";
		case 66:
		case 68:
			return "离线定位成功";
		case 62:
			return "定位失败，请检查网络或GPS是否开启";
		case 63:
		case 67:
			return "网络异常，定位失败";
		default:
			if (locType >= 162 && locType <= 167) {
				return "服务端定位失败";
			}
			if (locType >= 501 && locType <= 700) {
				return "定位key验证失败";
			}
			return "定位失败";
		}
	}
}
