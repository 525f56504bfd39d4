/*
 * Ties a student's id, name and company to a Baidu map GeoPoint. All four fields are set once in
 * the constructor, and the class has getters only.
 */
package com.ralrero.practice.domain;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * 学生的定位信息
 */
public class LocationInfo {
	private String userId;
	private String userName;
	private String company;
	private GeoPoint location;

	public LocationInfo(String userId, String userName, String company,
			GeoPoint location) {
		this.userId = userId;
		this.userName = userName;
		this.company = company;
		this.location = location;
	}
	
	public String getUserId() {
		return userId;
	}
	public String getUserName() {
		return userName;
	}
	public String getCompany() {
		return company;
	}
	public GeoPoint getLocation() {
		return location;
	}
}
