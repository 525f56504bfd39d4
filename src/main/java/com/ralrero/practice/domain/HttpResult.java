/*
 * Holds a parsed server reply: a result code, a description, and rows as a list of string-keyed
 * maps. desc can be set but not read back through this class.
 */
package com.ralrero.practice.domain;

import java.util.List;
import java.util.Map;

/**
 * 服务器返回结果：result "0"成功 "-1"失败
 */
public class HttpResult {
	private String result;
	private String desc;
	private List<Map<String, String>> listMap;

	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public List<Map<String, String>> getListMap() {
		return listMap;
	}
	public void setListMap(List<Map<String, String>> listMap) {
		this.listMap = listMap;
	}
}
