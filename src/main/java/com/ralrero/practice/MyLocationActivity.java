/*
 * Shows a map in one of three modes chosen by the "location" extra. Show mode draws the point from
 * the "position" extra and returns before any locating starts. The other two modes centre the map
 * on the last saved fix, start LocateManager and pass each fix to showLocation, which saves the
 * point, builds the position string and draws it. In send mode that string goes back to the caller
 * with result code 2008, once a first fix has enabled the send button. The map view and the
 * locator follow the activity's pause, resume and destroy calls.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.ralrero.practice.db.LocationDB;
import com.ralrero.practice.util.ImageUtil;
import com.ralrero.practice.util.LocateManager;
import com.ralrero.practice.util.LocateManager.OnReceiveLocation;

/**
 * 位置地图。"location"为2005时显示我的位置，2006时定位后把位置发回聊天界面（结果码2008），
 * 2007时显示聊天中收到的位置"position"（格式"纬度,经度,地址"）。
 */
public class MyLocationActivity extends Activity {
	private MapView mMapView = null;
	private Button bt_mylocation_send;
	private LocateManager locateManager;
	private int mode;
	/**
	 * Written as "latitude,longitude,address", the same form showPosition splits; null until the
	 * first fix.
	 */
	private String position = null;// 定位得到的位置字符串

	private final int LOC_MINE = 2005;
	static final int LOC_SEND = 2006;
	private final int LOC_SHOW = 2007;
	static final int RESULT_LOCATION = 2008;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locateManager = new LocateManager(getApplication(), "YOUR_BAIDU_API_KEY");
		setContentView(R.layout.mylocation);
		// Any value other than 2006 and 2007, a missing extra included, behaves as 2005.
		mode = getIntent().getIntExtra("location", LOC_MINE);

		Button bt_mylocation_back = (Button) findViewById(R.id.bt_mylocation_back);
		bt_mylocation_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bt_mylocation_send = (Button) findViewById(R.id.bt_mylocation_send);
		mMapView = (MapView) findViewById(R.id.mylocation_mapview);
		mMapView.setBuiltInZoomControls(false);
		MapController mMapController = mMapView.getController();
		mMapController.setRotationGesturesEnabled(false);
		mMapController.setZoom(17f);

		if (mode == LOC_SHOW) {
			bt_mylocation_send.setVisibility(View.GONE);
			showPosition();
			return;
		}
		if (mode == LOC_SEND) {
			// 定位成功后才能发送
			bt_mylocation_send.setText(R.string.location_send);
			bt_mylocation_send.setEnabled(false);
			bt_mylocation_send.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(RESULT_LOCATION, new Intent().putExtra("location", position));
					finish();
				}
			});
		} else {
			bt_mylocation_send.setVisibility(View.GONE);
		}

		// 以上次保存的位置为中心
		SharedPreferences sp = getSharedPreferences("sp_practice", Context.MODE_PRIVATE);
		// Stored as integer microdegrees by showLocation; the defaults apply until a first fix has
		// been saved.
		GeoPoint point = new GeoPoint(sp.getInt("latitude", 39915000),
				sp.getInt("longitude", 116404000));
		mMapController.setCenter(point);
		locateManager.registerLocationListener(new OnReceiveLocation() {

			@Override
			public void onReceive(BDLocation location) {
				showLocation(location);
			}
		});
		locateManager.startLocate();
	}

	/**
	 * 显示聊天中收到的位置
	 */
	private void showPosition() {
		String friend = getIntent().getStringExtra("friend");
		if (friend == null) {
			friend = "";
		}
		TextView tv_mylocation_title = (TextView) findViewById(R.id.tv_mylocation_title);
		tv_mylocation_title.setText(friend + "的位置");
		try {
			// The limit of 3 keeps commas inside the address: "30.5,114.25,Road 1, Gate 2" gives
			// "30.5", "114.25" and "Road 1, Gate 2". A null extra or a bad number throws, and the
			// catch below shows the invalid-position toast.
			String[] parts = getIntent().getStringExtra("position").split(",", 3);
			// Degrees times 1E6, truncated to int: 30.5 becomes 30500000, the unit GeoPoint takes.
			GeoPoint gPoint = new GeoPoint((int) (Double.parseDouble(parts[0]) * 1E6),
					(int) (Double.parseDouble(parts[1]) * 1E6));
			mMapView.getController().setCenter(gPoint);
			showPoint(gPoint, "[" + friend + "]" + (parts.length > 2 ? parts[2] : ""));
		} catch (Exception e) {
			// 位置为空或格式不对
			Toast.makeText(getApplicationContext(), "位置信息无效", Toast.LENGTH_SHORT).show();
		}
	}

	// 定位后画上我的位置
	private void showLocation(BDLocation location) {
		if (location == null) {
			return;
		}
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		// 存储自己的位置
		Editor edit = getSharedPreferences("sp_practice", Context.MODE_PRIVATE).edit();
		// Saved as microdegrees so the next onCreate centres the map on this fix.
		edit.putInt("latitude", (int) (latitude * 1E6));
		edit.putInt("longitude", (int) (longitude * 1E6));
		edit.commit();
		String addr = location.getAddrStr() == null ? "" : location.getAddrStr();
		position = latitude + "," + longitude + "," + addr;
		// Every fix replaces position, so the send button always returns the latest one.
		bt_mylocation_send.setEnabled(true);

		GeoPoint gPoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		mMapView.getController().animateTo(gPoint);
		// 只有网络定位结果带地址
		if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
			showPoint(gPoint, "[我的位置]" + addr);
		} else {
			showPoint(gPoint, null);
			Toast.makeText(getApplicationContext(),
					LocationDB.showError(location.getLocType()), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 在地图上标记一点，text不为空时在其上显示气泡
	 */
	private void showPoint(GeoPoint gPoint, String text) {
		Drawable marker = getResources().getDrawable(R.drawable.mylocation_marker);
		marker.setBounds(0, 0, marker.getIntrinsicWidth() / 2,
				marker.getIntrinsicHeight() / 2);
		ItemizedOverlay<OverlayItem> overItem = new ItemizedOverlay<OverlayItem>(
				marker, mMapView);
		overItem.addItem(new OverlayItem(gPoint, "location", "location"));
		// Each call adds a new overlay; none are removed here, so earlier markers stay on the map.
		mMapView.getOverlays().add(overItem);
		mMapView.refresh();
		// A null text draws only the marker; otherwise the inflated popup layout is rendered to a
		// bitmap and shown at the point.
		if (text != null) {
			View popView = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.mylocation_pop, null);
			TextView addText = (TextView) popView.findViewById(R.id.tv_mylocation_addr);
			addText.setText(text);
			Bitmap bmps = ImageUtil.convertViewToBitmap(popView);
			PopupOverlay pop = new PopupOverlay(mMapView, new PopupClickListener() {

				@Override
				public void onClickedPopup(int index) {
				}
			});
			pop.showPopup(bmps, gPoint, 50);
		}
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		locateManager.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		locateManager.resume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		// 释放定位获取资源
		locateManager.destroy();
		super.onDestroy();
	}
}
