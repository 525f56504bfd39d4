/*
 * Gathers file helpers built around the external storage root. getSDDirectory gives the root;
 * createCacheFolder and getVoicePath build the project folders below it from the relative
 * constants; getSpeexName supplies timestamp names for voice files. The other methods create or
 * delete files, save an HTTP GET to a path, read a response body as text and sort users by the
 * initial of their name.
 */
package com.ralrero.practice.util;

import android.os.Environment;

import com.ralrero.practice.domain.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FileUtil {

	// 以下文件夹都在SD卡根目录下
	public static final String PROJECT_NAME = "practice";
	public static final String REC_IMAGE = PROJECT_NAME + "/image";
	public static final String REC_VOICE = PROJECT_NAME + "/voice";
	public static final String USER_HEADER = PROJECT_NAME + "/header";

	/**
	 * SD卡绝对路径，不可用时返回null
	 */
	public static String getSDDirectory() {
		File sd = Environment.getExternalStorageDirectory();
		// Either test is enough: a mounted card, or a root that can be written anyway. Only when
		// both fail does the caller get null.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| sd.canWrite()) {
			return sd.getAbsolutePath();
		}
		return null;
	}

	/**
	 * 创建文件所在的文件夹，isFile为true时同时创建空文件
	 */
	public static void createFile(File file, boolean isFile) {
		// The file must have a parent in its path, since getParentFile is used without a check. A
		// failed createNewFile is only printed, so callers learn of it only by checking exists.
		file.getParentFile().mkdirs();
		if (isFile && !file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除文件，文件夹连同其中内容一起删除
	 */
	public static void deleteFile(File file) {
		// Children go first because a directory is only deleted when it is empty. listFiles gives
		// null for a plain file, which is then deleted directly. No delete result is checked.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * SD卡下的缓存文件夹，不存在时创建，返回其路径
	 */
	public static String createCacheFolder(String folder) {
		File dir = new File(getSDDirectory() + File.separator + folder);
		dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * 新语音文件名，不重复
	 */
	public static String getSpeexName() {
		return TimeRender.getStrDate() + ".spx";
	}

	public static String getVoicePath(String fileName) {
		return createCacheFolder(REC_VOICE) + File.separator + fileName;
	}

	/**
	 * 下载url到filePath，失败时不提示
	 */
	public static void downLoadFile(String url, String filePath, String fileName) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(Method.get(url));
			// Any other status writes nothing and raises nothing, and an IOException is only
			// printed, so the caller can only tell by looking for the file.
			if (response.getStatusLine().getStatusCode() == 200) {
				FileOutputStream out = new FileOutputStream(filePath);
				response.getEntity().writeTo(out);
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取回复内容，没有指定编码时按UTF-8，读取失败返回""
	 */
	public static String retrieveInputStream(HttpEntity entity) {
		try {
			return EntityUtils.toString(entity, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 按名字首字母排序（原列表上排序），"#"排在最后
	 */
	public static ArrayList<UserInfo> sortName(ArrayList<UserInfo> list) {
		Collections.sort(list, new Comparator<UserInfo>() {
			@Override
			public int compare(UserInfo a, UserInfo b) {
				String l = LetterIndexUtil.getAlpha(a.getTrueName());
				String r = LetterIndexUtil.getAlpha(b.getTrueName());
				// Equal initials return 0 before the # checks, so two # names compare equal. Since
				// Collections.sort is stable, users with the same initial keep their order.
				// Initials B, #, A end up as A, B, #.
				if (l.equals(r)) {
					return 0;
				}
				return "#".equals(l) ? 1 : "#".equals(r) ? -1 : l.compareTo(r);
			}
		});
		return list;
	}
}
