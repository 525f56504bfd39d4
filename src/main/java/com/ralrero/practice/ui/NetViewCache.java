/*
 * Loads a named bitmap into an ImageView by trying, in order, a process-wide in-memory map of soft
 * references, then a file named after the image under a caller-given directory, then an HTTP
 * download. The download runs on an AsyncTask. When it yields a bitmap, the task stores it in the
 * shared map and writes it to the directory. It sets the bitmap on the view only if the view's tag
 * still equals the name. Callers get the shared instance from getInstance and set the placeholder
 * shown during a download with setDefaultImg.
 */
package com.ralrero.practice.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.ralrero.practice.util.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class NetViewCache {

	/**
	 * Static, so every caller shares it; the garbage collector may clear a soft reference, after
	 * which the key remains but yields null and loadBitmap falls back to the file.
	 */
	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	private static NetViewCache netViewCache = null;
	private  int defaultBmp;
	
	/**
	 * Creates the instance lazily on the first call and returns that same one afterwards.
	 */
	public static NetViewCache getInstance(){
		if(netViewCache == null)
			netViewCache = new NetViewCache();
		return netViewCache;
	}
	
	public void setDefaultImg(int imgId){
		this.defaultBmp = imgId;
	}
	
	public void loadBitmap(String imgName,ImageView imageView,String cachePath,String url){
		// The view shows this name now; a download for a name it showed before is not set on it.
		imageView.setTag(imgName);
		Bitmap bitmap = getBitmapFromCache(imgName);
		if(bitmap!=null){
			imageView.setImageBitmap(bitmap);
		}else{
			String filepath = cachePath+File.separator+imgName;
			File file = new File(filepath);
			if(file.exists()){
				Bitmap bmp = ImageUtil.getBitmapByPath(file.getPath());
				imageView.setImageBitmap(bmp);
			}else{
				// The placeholder stays if the download fails, because onPostExecute does nothing
				// with a null result.
				imageView.setImageResource(defaultBmp);
				new NetImageDownLoad(imageView,imgName,cachePath).execute(url);
			}
		}
	}
	
	private Bitmap getBitmapFromCache(String imgName){
		Bitmap bitmap = null;
		if(cache.containsKey(imgName)){
			bitmap = cache.get(imgName).get();
		}
		return bitmap;
	}
	
	/**
	 * Drops only the in-memory entry; a file already written under the cache directory is still
	 * found by the next loadBitmap.
	 */
	public void clearIfExit(String imgName){
		if(cache.containsKey(imgName)){
			cache.remove(imgName);
		}
	}
	
	private class NetImageDownLoad extends AsyncTask<String, Void, Bitmap>{
		
		private ImageView imageView;
		private  String imgName;
		private String cachePath;
		public NetImageDownLoad(ImageView image,String imageName,String cachePath){
			this.imageView = image;
			this.imgName = imageName;
			this.cachePath = cachePath;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * params[0] is the URL passed to execute; a malformed URL or I/O failure is printed and
		 * yields null, and the finally block closes the stream and disconnects on both paths.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			InputStream inputStream = null;
			HttpURLConnection urlConnection = null;
			Bitmap bmp = null;
			try {
				URL url = new URL(params[0]);
				urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(10*1000);
				urlConnection.setReadTimeout(10*1000);
				inputStream = urlConnection.getInputStream();
				bmp = BitmapFactory.decodeStream(inputStream);
			}catch (MalformedURLException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(inputStream!=null){
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(urlConnection!=null){
					urlConnection.disconnect();
				}
			}
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result!=null){
				// onPostExecute runs on the UI thread; the tag test skips a view that has since
				// been bound to another name.
				if(imgName.equals(imageView.getTag()))
					imageView.setImageBitmap(result);
				// Cached and saved even when the view was skipped, so a later loadBitmap for this
				// name hits the map or the file.
				cache.put(imgName, new SoftReference<Bitmap>(result));
				String filePath = cachePath+File.separator;
				ImageUtil.saveToSdCard(imgName, filePath, result);
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}
}
