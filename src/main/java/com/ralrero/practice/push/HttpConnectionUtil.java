/*
 * Small static helpers over Apache HttpClient that return the response body as a String, cast
 * unchecked to the caller's type T. get and post both go through connect, which sends POST
 * parameters as a single UTF-8 JSON object rather than as form fields. postFile sends a multipart
 * body of string parts plus one "file" part. A non-200 status or a read error yields null after
 * logging.
 */
package com.ralrero.practice.push;

import android.util.Log;

import com.ralrero.practice.util.Method;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnectionUtil {

	public enum HttpMethod {
		GET, POST
	}

	/**
	 * A GET with no parameters; any IOException from executing the request reaches the caller.
	 */
	public static <T> T get(String strUrl) throws IOException {
		return connect(strUrl, null, HttpMethod.GET);
	}

	/**
	 * The map's keys and values become fields of a JSON object in the request body.
	 */
	public static <T> T post(String strUrl, HashMap<String, String> hmPara)
			throws IOException {
		return connect(strUrl, hmPara, HttpMethod.POST);
	}

	/**
	 * 
	 * http上传文件
	 * 
	 * **/

	public static <T> T postFile(String strUrl,
			HashMap<String, String> hmPara, File file) throws IOException {
		// Unlike connect, this client is built without the 20-second timeouts. Send errors are
		// caught rather than thrown, and leave the response null.
		HttpResponse response = null;
		HttpPost httpPost = new HttpPost(strUrl);
		MultipartEntity compositeEntity = new MultipartEntity();

		try {
			// A null map throws here. The broad catch swallows it, so nothing is sent and the
			// method returns null.
			Iterator<String> hpIterator = hmPara.keySet().iterator();
			while (hpIterator.hasNext()) {// 增加参数
				String hpString = hpIterator.next();
				compositeEntity.addPart(hpString, new StringBody(hmPara
						.get(hpString)));
			}

			compositeEntity.addPart("file", new FileBody(file));// 增加文件

			HttpClient client = new DefaultHttpClient();
			httpPost.setEntity(compositeEntity);
			response = client.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

			if (response != null) {

				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity httpEntity = response.getEntity();// 得到内容
					// getContentLength is -1 when the length is unknown, for example with a
					// chunked reply, and then 10000 is used. The value only sizes the buffer: the
					// loop keeps reading until the stream ends, so longer bodies are still read in
					// full.
					int nLen = (int) httpEntity.getContentLength();

					if (nLen <= 0)
						nLen = 10000;
					StringBuffer sb = new StringBuffer(nLen);
					InputStreamReader isr = new InputStreamReader(httpEntity
							.getContent(), "UTF-8");
					char[] cs = new char[nLen];// 分配缓冲区大小
					for (int nRet = isr.read(cs, 0, nLen); nRet > 0; nRet = isr
							.read(cs, 0, nLen)) {
						// 把缓冲区内容转换为字符串
						sb.append(cs, 0, nRet);
					}
					System.out.println("uploadFile:" + sb.toString());
					return (T) sb.toString();
				} else {
					if (response != null)
						Log.i("HttpConnectionUtil:", response.getStatusLine()
								.getStatusCode()
								+ "");
				}
			}
		} catch (UnsupportedEncodingException e) {// 捕获异常
			e.printStackTrace();
		} catch (IllegalStateException e) {// 捕获异常
			e.printStackTrace();
		} catch (IOException e) {// 捕获异常
			e.printStackTrace();
		}
		// Reached on a non-200 status, on a failed send, or when reading the body fails.
		return null;
	}

	/**
	 * 设置HTTP请求返回参数
	 * 
	 * @param strUrl
	 *            请求url地址
	 * @param hmPara
	 *            请求参数类，需设置相应的key和value
	 * @param method
	 *            请求方式--GET或者POST
	 */
	public static <T> T connect(String strUrl,
			HashMap<String, String> hmPara, HttpMethod method)
			throws IOException {
		// The timeouts from setTimeOut apply to both GET and POST.
		DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
		HttpResponse response = null;

		// With POST and a null map, no request is executed at all. The response stays null and the
		// method returns null.
		if (method.equals(HttpMethod.POST)) {

			HttpPost httpPost = Method.post(strUrl);
			if (hmPara != null)
				try {
					JSONObject jsonObject = new JSONObject();
					Iterator<String> hpIterator = hmPara.keySet().iterator();
					while (hpIterator.hasNext()) {
						String hpString = hpIterator.next();
						jsonObject.put(hpString, hmPara.get(hpString));
					}
					HttpEntity httpEntity = new StringEntity(jsonObject
							.toString(), "UTF-8");
					System.out.println("HttpConn-Post:" + jsonObject.toString());
					httpPost.setEntity(httpEntity);
					// An IOException from execute is not caught here and propagates to the caller.
					// Only a JSONException is absorbed.
					response = httpClient.execute(httpPost);
				} catch (JSONException e) {
					e.printStackTrace();
				}

		} else if (method.equals(HttpMethod.GET)) {
			HttpGet httpGet = Method.get(strUrl);
			response = httpClient.execute(httpGet);
		}
		try {

			if (response != null) {

				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity httpEntity = response.getEntity();// 得到内容
					// The buffer sizing works as in postFile. An unknown length of -1 becomes
					// 10000 chars, and reading continues to the end of the stream.
					int nLen = (int) httpEntity.getContentLength();

					if (nLen <= 0)
						nLen = 10000;
					StringBuffer sb = new StringBuffer(nLen);
					InputStreamReader isr = new InputStreamReader(httpEntity
							.getContent(), "UTF-8");
					char[] cs = new char[nLen];// 分配缓冲区大小
					for (int nRet = isr.read(cs, 0, nLen); nRet > 0; nRet = isr
							.read(cs, 0, nLen)) {
						// 把缓冲区内容转换为字符串
						sb.append(cs, 0, nRet);
					}
					return (T) sb.toString();
				} else {
					if (response != null)
						Log.i("HttpConnectionUtil:", response.getStatusLine()
								.getStatusCode()
								+ "");
				}
			}
		} catch (Exception e) {// 捕获异常
			e.printStackTrace();
		}
		// Null means a non-200 status, an error while reading, or a POST sent without parameters.
		return null;
	}

	/**
	 * 设置超时时间
	 */
	private static HttpParams setTimeOut() {

		HttpParams mHttpParams = new BasicHttpParams();
		// 20000 ms is 20 seconds to establish the connection, and as long to wait for data.
		HttpConnectionParams.setConnectionTimeout(mHttpParams, 20000);
		HttpConnectionParams.setSoTimeout(mHttpParams, 20000);
		return mHttpParams;
	}
}
