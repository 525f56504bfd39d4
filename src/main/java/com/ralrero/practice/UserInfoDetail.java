/*
 * Shows the current user's profile, re-read from the local store each time the screen resumes, and
 * hides the student-only rows for teachers. Each profile row opens its own editor activity. The
 * header row opens a camera/album menu; the chosen image is shrunk, saved to a cache file and
 * uploaded by UploadHeader, and the image names the server returns are written back locally and
 * displayed. The user id is resolved once in onCreate, from CommonDBO.currentId or else from the
 * "current_id" preference. A main-thread Handler shows and hides the managed progress dialog
 * around the upload.
 */
package com.ralrero.practice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.push.HttpConnectionUtil;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.FileUtil;
import com.ralrero.practice.util.ImageUtil;
import com.ralrero.practice.util.PopupWindowUtil;
import com.ralrero.practice.util.StringHelper;
import com.ralrero.practice.util.TimeRender;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * 我的资料
 */
public class UserInfoDetail extends Activity implements OnClickListener {
	private ImageView iv_setting_userinfo_photo;
	private TextView tv_setting_userinfo_truename, tv_setting_userinfo_sex,
			tv_setting_userinfo_autograph, tv_setting_userinfo_teacher,
			tv_setting_userinfo_class, tv_setting_userinfo_pro,
			tv_setting_userinfo_company, tv_setting_userinfo_addr;
	/**
	 * Holds the teacher, class, major, company and address rows; onResume switches it between GONE
	 * and VISIBLE on every return, so a role change is picked up.
	 */
	private View rl_setting_userinfo_more;// 学生才有的信息

	/** 更换头像菜单 */
	private PopupWindow pwHeader = null;

	/**
	 * Fixed in onCreate; used for every local lookup and update and sent as the UserID form field
	 * of the upload.
	 */
	private String currentUser;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; any other code leaves
	 * the bitmap null and nothing is uploaded.
	 */
	private final int PHOTO_SUCCESS = 1000;// 相册选择
	private final int CAMERA_SUCCESS = 2000;// 拍照

	/**
	 * Dialog id for showDialog/dismissDialog and onCreateDialog; dialog ids and activity request
	 * codes are separate id spaces.
	 */
	private final int PROGRESS_DLG = 2000;
	/**
	 * Message codes for the handler; SHOW is sent in onPreExecute and HIDE in onPostExecute, both
	 * on the UI thread.
	 */
	private final int PROGRESS_SHOW = 3000;
	private final int PROGRESS_HIDE = 4000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_userinfo);

		// The static id can be empty after the process is recreated, so it is restored from
		// preferences, falling back to the default when nothing was saved.
		if (!StringHelper.isText(CommonDBO.currentId)) {
			SharedPreferences sp = getSharedPreferences("sp_practice", MODE_PRIVATE);
			CommonDBO.currentId = sp.getString("current_id", "");
		}
		currentUser = CommonDBO.currentId;

		iv_setting_userinfo_photo = (ImageView) findViewById(R.id.iv_setting_userinfo_photo);
		tv_setting_userinfo_truename = (TextView) findViewById(R.id.tv_setting_userinfo_truename);
		tv_setting_userinfo_sex = (TextView) findViewById(R.id.tv_setting_userinfo_sex);
		tv_setting_userinfo_autograph = (TextView) findViewById(R.id.tv_setting_userinfo_autograph);
		tv_setting_userinfo_teacher = (TextView) findViewById(R.id.tv_setting_userinfo_teacher);
		tv_setting_userinfo_class = (TextView) findViewById(R.id.tv_setting_userinfo_class);
		tv_setting_userinfo_pro = (TextView) findViewById(R.id.tv_setting_userinfo_pro);
		tv_setting_userinfo_company = (TextView) findViewById(R.id.tv_setting_userinfo_company);
		tv_setting_userinfo_addr = (TextView) findViewById(R.id.tv_setting_userinfo_addr);
		rl_setting_userinfo_more = findViewById(R.id.rl_setting_userinfo_more);

		// All profile rows route to onClick below; the class and major rows open the same editor.
		findViewById(R.id.bt_setting_userinfo_back).setOnClickListener(this);
		findViewById(R.id.rl_setting_userinfo_header).setOnClickListener(this);
		findViewById(R.id.rl_setting_gender).setOnClickListener(this);
		findViewById(R.id.rl_setting_usersign).setOnClickListener(this);
		findViewById(R.id.rl_setting_userinfo_class).setOnClickListener(this);
		findViewById(R.id.rl_setting_userinfo_pro).setOnClickListener(this);
		findViewById(R.id.rl_setting_userinfo_company).setOnClickListener(this);
		findViewById(R.id.rl_setting_userinfo_addr).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 各修改页只更新本地数据，返回时重新读取
		UserInfo user = CommonDBO.getUserInfo(currentUser);
		Accent.setImage(iv_setting_userinfo_photo, user.getSmallImage(),
				R.drawable.default_user_head);
		tv_setting_userinfo_truename.setText(user.getTrueName());
		// equals is called on the constant, so a null sex from the store is not a problem and
		// shows as male, like any other non-female value.
		if (WebServiceDB.Flag_Female.equals(user.getSex())) {
			tv_setting_userinfo_sex.setText(R.string.female);
		} else {
			tv_setting_userinfo_sex.setText(R.string.male);
		}
		tv_setting_userinfo_autograph.setText(user.getAutograph());
		// parseBoolean is true only for "true" in any case; null or any other text is treated as a
		// student and shows the extra rows.
		if (Boolean.parseBoolean(user.getIsTeacher())) {
			rl_setting_userinfo_more.setVisibility(View.GONE);
		} else {
			rl_setting_userinfo_more.setVisibility(View.VISIBLE);
			tv_setting_userinfo_teacher.setText(user.getTeacherName());
			tv_setting_userinfo_class.setText(user.getClassName());
			tv_setting_userinfo_pro.setText(user.getMajor());
			tv_setting_userinfo_company.setText(user.getCompany());
			tv_setting_userinfo_addr.setText(user.getAddress());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_setting_userinfo_back:
			finish();
			break;
		case R.id.rl_setting_userinfo_header:
			showHeaderPop();
			break;
		case R.id.rl_setting_gender:
			startActivity(new Intent(this, GenderActivity.class));
			break;
		case R.id.rl_setting_usersign:
			startActivity(new Intent(this, UserInfoEdSign.class));
			break;
		case R.id.rl_setting_userinfo_class:
		case R.id.rl_setting_userinfo_pro:// 班级与专业一同选择
			startActivity(new Intent(this, UserInfoClass.class));
			break;
		case R.id.rl_setting_userinfo_company:
			startActivity(new Intent(this, UserInfoCompany.class));
			break;
		case R.id.rl_setting_userinfo_addr:
			startActivity(new Intent(this, UserInfoAddress.class));
			break;
		}
	}

	/**
	 * 显示或隐藏更换头像菜单
	 */
	private void showHeaderPop() {
		// The popup is built once and kept; later taps only toggle it, so its buttons keep the
		// listeners set on first build.
		if (pwHeader != null) {
			if (pwHeader.isShowing()) {
				pwHeader.dismiss();
			} else {
				pwHeader.showAtLocation((View) findViewById(R.id.rl_setting_userinfo_detail),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			return;
		}
		View pop_view = LayoutInflater.from(this).inflate(R.layout.popup_userinfo_header, null);
		pwHeader = PopupWindowUtil.getPopupWindow(pwHeader, pop_view);
		// Anchored to the bottom centre of the screen's root layout with no offset.
		pwHeader.showAtLocation((View) findViewById(R.id.rl_setting_userinfo_detail),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		Button camera = (Button) pop_view.findViewById(R.id.bt_setting_userinfo_camera);
		Button choose = (Button) pop_view.findViewById(R.id.bt_setting_userinfo_choose);
		Button cancel = (Button) pop_view.findViewById(R.id.bt_setting_userinfo_cancel);
		// Each menu button dismisses the popup first so it does not stay over the launched camera
		// or picker.
		camera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pwHeader.dismiss();
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
						CAMERA_SUCCESS);
			}
		});
		choose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pwHeader.dismiss();
				Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
				// OPENABLE limits the picker to content that can be read as a stream, which
				// openInputStream in onActivityResult needs.
				getImage.addCategory(Intent.CATEGORY_OPENABLE);
				getImage.setType("image/*");
				startActivityForResult(getImage, PHOTO_SUCCESS);
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pwHeader.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks or results with no Intent are ignored; nothing is saved or uploaded.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		Bitmap bitmap = null;
		if (requestCode == CAMERA_SUCCESS) {
			// 相机只在"data"中返回缩略图
			bitmap = (Bitmap) data.getExtras().get("data");
		} else if (requestCode == PHOTO_SUCCESS) {
			// Two-pass decode: the first pass reads only the bounds, computeSampleSize derives
			// inSampleSize from them and the given limits, and the second pass decodes at that
			// scale. The stream is opened twice because the first one is consumed. If the URI
			// cannot be opened, the bitmap stays null.
			ContentResolver resolver = getContentResolver();
			Uri originalUri = data.getData();
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(resolver.openInputStream(originalUri), null, opts);
				opts.inSampleSize = ImageUtil.computeSampleSize(opts, -1, 640000);
				opts.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeStream(resolver.openInputStream(originalUri), null, opts);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (bitmap != null) {
			// The file name comes from TimeRender.getStrDate with ".png" appended, in the
			// USER_HEADER cache folder.
			String imgName = TimeRender.getStrDate() + ".png";
			String path = ImageUtil.saveToSdCard(imgName,
					FileUtil.createCacheFolder(FileUtil.USER_HEADER), bitmap);
			// Only the saved file is uploaded, so the bitmap is recycled at once; a null path from
			// saveToSdCard skips the upload silently.
			bitmap.recycle();
			if (path != null) {
				new UploadHeader().execute(path);
			}
		}
	}

	/**
	 * 上传头像：返回{"UploadFileExResult":{"SmallImage":..,"HighImage":..}}
	 */
	private class UploadHeader extends AsyncTask<String, Void, String[]> {

		/**
		 * UploadHeader posts the saved file with the UserID field and expects SmallImage and
		 * HighImage names under UploadFileExResult. It returns them trimmed, in that order, or
		 * null on any failure.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}

		@Override
		protected String[] doInBackground(String... params) {
			HashMap<String, String> para = new HashMap<String, String>();
			para.put("UserID", currentUser);
			try {
				String body = HttpConnectionUtil.postFile(WebServiceDB.WebSerUploadImgEX,
						para, new File(params[0]));
				// Any exception (network, bad JSON, missing key) falls through to return null,
				// which onPostExecute reports as a failed upload.
				JSONObject result = new JSONObject(body).getJSONObject("UploadFileExResult");
				return new String[] { result.getString("SmallImage").trim(),
						result.getString("HighImage").trim() };
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// The dialog is hidden before the result is checked, so it closes on failure too.
			handler.sendEmptyMessage(PROGRESS_HIDE);
			if (result == null) {
				Toast.makeText(getApplicationContext(), "头像上传失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// Both names are stored locally so the next onResume, which reads from the store,
			// shows the new avatar as well.
			CommonDBO.updateSmallImg(currentUser, result[0]);
			CommonDBO.updateHighImg(currentUser, result[1]);
			Accent.setImage(iv_setting_userinfo_photo, result[0],
					R.drawable.default_user_head);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only PROGRESS_DLG builds a dialog, an indeterminate ProgressDialog; any other id returns
		// null.
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DLG:
			dialog = ProgressDialog.show(this, "", "请稍候...", true);
			break;
		}
		return dialog;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PROGRESS_SHOW:
				showDialog(PROGRESS_DLG);
				break;
			case PROGRESS_HIDE:
				dismissDialog(PROGRESS_DLG);
				break;
			}
		}
	};
}
