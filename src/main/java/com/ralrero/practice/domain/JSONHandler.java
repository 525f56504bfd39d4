/*
 * Turns a server JSON reply into an HttpResult. The object stored under the key given at
 * construction must hold "result", "desc" and "ListMsg". Each element of ListMsg becomes a map of
 * field name to value, and the two helpers are protected so subclasses can reuse them.
 */
package com.ralrero.practice.domain;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHandler {
	private String key;
	
	public JSONHandler(String key){
		this.key = key;
	}

	public HttpResult jsonToResult(JSONObject jsonObj) throws JSONException {
		HttpResult httpResult = new HttpResult();
		// The org.json getters throw JSONException when the key or any of the three fields is
		// missing.
		JSONObject json = jsonObj.getJSONObject(this.key);
		String result = json.getString("result");
		String desc = json.getString("desc");
		JSONArray jsonArray = json.getJSONArray("ListMsg");
		httpResult.setResult(result);
		httpResult.setDesc(desc);
		httpResult.setListMap(jsonArrayToListMap(jsonArray));
		return httpResult;
	}
	
	protected List<Map<String, String>> jsonArrayToListMap(JSONArray jsonArray)
			throws JSONException {
		// A null array yields null, not an empty list.
		List<Map<String, String>> list = null;
		if (jsonArray == null){
			return list;
		}else{
			list = new LinkedList<Map<String, String>>();
			for(int i = 0; i< jsonArray.length(); i++){
				JSONObject json = jsonArray.getJSONObject(i);
				Map<String, String> map = jsonToMap(json);
				// Only null elements are dropped; an empty object still adds an empty map.
				if(map != null){
					list.add(map);
				}
			}
			return list;
		}
	}
	
	protected HashMap<String, String> jsonToMap(JSONObject json) throws JSONException{
		HashMap<String, String> map = null;
		if(json == null){
			return map;
		}else{
			// A LinkedHashMap keeps fields in the order keys() returns them and still fits the
			// declared HashMap return type.
			map = new LinkedHashMap<String, String>();
			for (Iterator<String> iterator = json.keys(); iterator.hasNext();){
				String key = iterator.next();
				String value = json.getString(key);
				map.put(key, value);
			}
			return map;
		}
	}
}
