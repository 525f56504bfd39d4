/*
 * Shows one chat image full screen from the intent's path and name extras, and closes when the
 * image is tapped.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralrero.practice.ui.NetViewCache;
import com.ralrero.practice.util.FileUtil;
import com.ralrero.practice.util.ImageUtil;

public class ChattingBigImg extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatting_bigimg);
		ImageView iv_chatting_bigimage = (ImageView) findViewById(R.id.iv_chatting_bigimage);
		String imagePath = getIntent().getStringExtra("path");
		String imageName = getIntent().getStringExtra("name");
		// A path starting with http is loaded through NetViewCache and cached under the name with
		// a b_ prefix; any other path is decoded from the local file.
		if (imagePath.startsWith("http")) {
			// 获取图片缓存文件夹路径
			String pathCut = FileUtil.createCacheFolder(FileUtil.REC_IMAGE);
			// 设置默认显示图片
			NetViewCache.getInstance().setDefaultImg(R.drawable.image_default);
			// 加载网络图片
			NetViewCache.getInstance().loadBitmap("b_" + imageName, iv_chatting_bigimage, pathCut, imagePath);
		} else {
			Bitmap bit = ImageUtil.getBitmapByPath(imagePath);
			iv_chatting_bigimage.setImageBitmap(bit);
		}
		iv_chatting_bigimage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
