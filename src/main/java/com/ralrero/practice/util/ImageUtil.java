/*
 * Bitmap helpers: choosing a decode sample size, drawing a view that was never laid out, loading a
 * file and writing a bitmap out as PNG.
 */
package com.ralrero.practice.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	/**
	 * 解码时的缩放比例：图片像素不超过maxNumOfPixels，短边不小于minSideLength（-1为不限制）。
	 * 8以下取2的幂，以上取8的倍数
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength,
			int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// The options must already hold outWidth and outHeight. Example: a 4000x3000 image with
		// maxNumOfPixels 1000000 and no side limit gives lower ceil(sqrt(12)) = 4 and upper 128,
		// so the result is 4. An initial of 3 rounds up to 4, and one of 10 becomes 16.
		int lower = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upper = minSideLength == -1 ? 128 : (int) Math.min(Math.floor(w / minSideLength),
				Math.floor(h / minSideLength));
		int initial;
		if (upper < lower) {
			initial = lower;
		} else if (maxNumOfPixels == -1 && minSideLength == -1) {
			initial = 1;
		} else {
			initial = minSideLength == -1 ? lower : upper;
		}
		if (initial <= 8) {
			int size = 1;
			while (size < initial) {
				size <<= 1;
			}
			return size;
		}
		return (initial + 7) / 8 * 8;
	}

	/**
	 * 将未显示过的View画成图片
	 */
	public static Bitmap convertViewToBitmap(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The size is raised to at least 1 because Bitmap.createBitmap rejects a zero width or
		// height. layout must run before draw so the view has its bounds.
		int w = Math.max(view.getMeasuredWidth(), 1);
		int h = Math.max(view.getMeasuredHeight(), 1);
		view.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * 读取本地图片，路径为空或文件不存在时返回null
	 */
	public static Bitmap getBitmapByPath(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 以PNG格式保存到dirPath下，返回文件路径，失败时返回null
	 */
	public static String saveToSdCard(String fileName, String dirPath, Bitmap bitmap) {
		File dir = new File(dirPath);
		dir.mkdirs();
		File file = new File(dir, fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file.getAbsolutePath();
	}
}
