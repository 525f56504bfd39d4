/*
 * Shows a teacher's students' stored internship locations on a Baidu map, or the device's own
 * position when no records exist. onCreate restores the current user id if needed, loads the
 * records through LocationDB and picks one of two branches. loadStudentLocation draws one marker
 * per record, centres on their bounding box and zooms by getScale. loadMyLocation centres on the
 * last saved position and starts LocateManager, whose callbacks reach showLocation. Tapping a
 * marker or a row of the bottom list popup renders an info view to a bitmap and shows it as a
 * PopupOverlay at that record's point, while lifecycle callbacks are forwarded to the map view and
 * the locate manager.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.LocationDB;
import com.ralrero.practice.domain.LocationInfo;
import com.ralrero.practice.util.ImageUtil;
import com.ralrero.practice.util.LocateManager;
import com.ralrero.practice.util.LocateManager.OnReceiveLocation;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;

public class Tea_StuLocation extends Activity {
	private Button bt_tea_location_back;
	public MapView mMapView = null;
	/**
	 * Student records for the current user; the marker overlay and the list adapter hold this same
	 * list, so marker and row indices both line up with it.
	 */
	private ArrayList<LocationInfo> pointList;
	private Button bt_mylocation_send;
	/**
	 * Last fix in degrees, set by showLocation before it is scaled to millionths for storage and
	 * for GeoPoint.
	 */
	private double latitude;
	private double longitude;
	private LocateManager locateManager;
	/**
	 * Distance thresholds in descending order; getScale finds the adjacent pair enclosing the
	 * bounding-box distance and turns the lower index into a zoom level.
	 */
	public static final int SCALE[] = new int[] { 2000000, 1000000, 500000,
			200000, 100000, 50000, 25000, 20000, 10000, 5000, 2000, 1000, 500,
			200, 100, 50, 20, 1 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locateManager = new LocateManager(getApplication(),
				"YOUR_BAIDU_API_KEY");
		setContentView(R.layout.mylocation);

		// initView must run first, because the empty-list branch below hides bt_mylocation_send,
		// which is only assigned there.
		initView();

		// When the shared id is blank, the one saved under "current_id" is used instead, or an
		// empty string if none was saved.
		if (!StringHelper.isText(CommonDBO.currentId)) {
			SharedPreferences sp = getSharedPreferences("sp_practice",
					Context.MODE_PRIVATE);
			CommonDBO.currentId = sp.getString("current_id", "");
		}
		/* 获取学生列表 */
		pointList = LocationDB.getLocationList(CommonDBO.currentId);
		mMapView = (MapView) findViewById(R.id.mylocation_mapview);
		/* 设置允许缩放,true为允许 */
		mMapView.setBuiltInZoomControls(false);
		/* 获取地图控制器 */
		MapController mMapController = mMapView.getController();
		/* 设置旋转手势,false为禁止 */
		mMapController.setRotationGesturesEnabled(false);

		// With no records the list button is hidden, so showStuListPop is never reached with an
		// empty list.
		if (pointList.size() > 0) {
			loadStudentLocation();
		} else {
			Toast toast = Toast.makeText(getApplicationContext(),
					"未上传任何定位信息，显示您当前位置", Toast.LENGTH_SHORT);
			toast.show();
			bt_mylocation_send.setVisibility(View.GONE);
			loadMyLocation();
		}
	} // end  oncreate()

	private void initView() {

		// 注册返回按钮监听
		bt_tea_location_back = (Button) findViewById(R.id.bt_mylocation_back);
		bt_tea_location_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bt_mylocation_send=(Button)findViewById(R.id.bt_mylocation_send);
		bt_mylocation_send.setText("列表");
		bt_mylocation_send.setTextColor(getResources().getColor(R.color.col_sign_enable));
		bt_mylocation_send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showStuListPop();
				
			}
		});
		tv_mylocation_title=(TextView) findViewById(R.id.tv_mylocation_title);
		tv_mylocation_title.setText("学生实习地址");
	}

	/***
	 * 加载学生地址
	 */
	private void loadStudentLocation() {
		/**
		 * 将pointList里保存的数据显示在地图上
		 */
		Drawable marker = getResources().getDrawable(R.drawable.mylocation_marker);
		// Half the intrinsic size shrinks the marker drawn for each student.
		marker.setBounds(0, 0, marker.getIntrinsicWidth() / 2,
				marker.getIntrinsicHeight() / 2);
		OverItemT deLocationOver = new OverItemT(marker, mMapView, pointList);

		// 添加定位覆盖物
		mMapView.getOverlays().add(deLocationOver);

		// 添加位置
		for (int i = 0; i < pointList.size(); i++) {
			// Items are added in list order, so the index OverItemT.onTap receives equals the
			// record's position in pointList.
			OverlayItem overItem = new OverlayItem(pointList.get(i)
					.getLocation(), "item" + i, null);
			deLocationOver.addItem(overItem);
		}

		// 获取学生位置数据包含的矩形
		GeoPoint left = LocationDB.getLeftBottom(pointList);
		GeoPoint right = LocationDB.getRightTop(pointList);

		// 获取矩形中心点
		int centerLat = Math
				.round((right.getLatitudeE6() + left.getLatitudeE6()) / 2);
		int centerLon = Math
				.round((right.getLongitudeE6() + left.getLongitudeE6()) / 2);
		GeoPoint point = new GeoPoint(centerLat, centerLon);
		/* 获取地图控制器 */
		MapController mMapController = mMapView.getController();
		/* 使用动画的形式将地图中心点设置到point上来 */
		mMapController.animateTo(point);

		// 设置缩放比例
		int zoom = getScale(left, right);
		mMapController.setZoom(zoom);
		mMapView.refresh();
	}

	/***
	 * 加载我的地址
	 */
	private void loadMyLocation() {
		/**
		 * 改变只显示当前位置
		 */
		SharedPreferences sp = getSharedPreferences("sp_practice",
				Context.MODE_PRIVATE);
		// showLocation stores coordinates as int millionths of a degree; these defaults apply
		// until a first fix has been saved.
		int defLatitude = sp.getInt("latitude", 39915000);
		int defLongitude = sp.getInt("longitude", 116404000);
		GeoPoint point = new GeoPoint(defLatitude, defLongitude);
		MapController mMapController = mMapView.getController();
		mMapController.setCenter(point);
		mMapController.setZoom(17f);
		// The listener is registered before startLocate so each fix is delivered to showLocation.
		locateManager.registerLocationListener(new OnReceiveLocation() {

			@Override
			public void onReceive(BDLocation location) {
				showLocation(location);
			}
		});
		locateManager.startLocate();

	}

	@Override
	protected void onPause() {
		// Map view and locate manager are paused with the activity and resumed in onResume, so
		// location updates stop while the screen is hidden.
		mMapView.onPause();
		locateManager.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		// 释放定位获取资源
		locateManager.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		locateManager.resume();
		super.onResume();
	}

	/**
	 * Worked example: a distance of 15000 satisfies SCALE[8]=10000 <= 15000 < SCALE[7]=20000, so i
	 * is 8 and the zoom is 12. A distance below 1, or of 2000000 and more, matches no pair and
	 * keeps the default 13.
	 */
	public int getScale(GeoPoint left, GeoPoint right) {
		double distance = DistanceUtil.getDistance(left, right);
		int scale = 13;
		for (int i = 1; i < SCALE.length; i++) {
			if (SCALE[i] <= distance && distance < SCALE[i - 1]) {
				scale = i + 4;
				Log.i("AppTeaLocation", "scale:" + scale);
				break;
			}
		}
		return scale;
	}

	// 1.先通过管理者获取位置，定位后画上我的位置
	private void showLocation(BDLocation location) {
		// A null fix is ignored; nothing is drawn or saved.
		if (location != null) {
			/**
			 * 创建自定义overlay
			 */
			Drawable marker = getResources().getDrawable(R.drawable.mylocation_marker); // 得到需要标在地图上的资源
			marker.setBounds(0, 0, marker.getIntrinsicWidth() / 2,
					marker.getIntrinsicHeight() / 2);
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			// 存储自己的位置
			SharedPreferences spLoc = getSharedPreferences("sp_practice",
					Context.MODE_PRIVATE);
			Editor edit = spLoc.edit();
			// Saved so the next loadMyLocation call starts centred on this fix rather than the
			// defaults; the int cast truncates toward zero.
			edit.putInt("latitude", (int) (latitude * 1E6));
			edit.putInt("longitude", (int) (longitude * 1E6));
			edit.commit();
			GeoPoint gPoint = new GeoPoint((int) (latitude * 1E6),
					(int) (longitude * 1E6));

			/**
			 * 将地图移动到某点
			 */
			mMapView.getController().animateTo(gPoint);

			// Every fix received adds another overlay holding a single item at the new position.
			ItemizedOverlay<OverlayItem> overItem = new ItemizedOverlay<OverlayItem>(
					marker, mMapView);
			OverlayItem overlayItem = new OverlayItem(gPoint, "location",
					"location");

			mMapView.getOverlays().add(overItem);

			overItem.addItem(overlayItem);

			mMapView.refresh();

			PopupOverlay pop;

			// 创建一个popupoverlay

			pop = new PopupOverlay(mMapView, new PopupClickListener() {
				// 覆盖物监听类，popup点击触发接口
				@Override
				public void onClickedPopup(int index) {
				}
			});

			// The address popup is shown only for network-based fixes; any other type shows a
			// toast with the text LocationDB.showError returns for that type code.
			if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				String addStr = "[我的位置]" + location.getAddrStr();
				View popView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.mylocation_pop, null);
				TextView addText = (TextView) popView
						.findViewById(R.id.tv_mylocation_addr);
				addText.setText(addStr);

				// 将地址显示在覆盖物上
				Bitmap bmps = ImageUtil.convertViewToBitmap(popView);

				pop.showPopup(bmps, gPoint, 50);
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						LocationDB.showError(location.getLocType()),
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	} 

	// OverlayItem类负责图标在map上的显示,这种图标可以设置相应的事件监听，如点击，长按
	public class OverItemT extends ItemizedOverlay<OverlayItem> {
		private View popView;
		private MapView mapView;
		private ArrayList<LocationInfo> locationList;

		public OverItemT(Drawable marker, MapView mapView,
				ArrayList<LocationInfo> pointList) {
			super(marker, mapView);
			this.locationList = pointList;
			this.mapView = mapView;
		}

		public void setPopView(View popView) {
			this.popView = popView;
		}

		// 点击地图中的水滴的方法
		@Override
		public boolean onTap(GeoPoint point, MapView map) {
			return super.onTap(point, map);
		}

		// 点击水滴图片时操作
		@Override
		protected boolean onTap(int index) {

			// The index is the item's position in add order, which loadStudentLocation keeps equal
			// to the list position.
			GeoPoint gP = locationList.get(index).getLocation();
			String company = locationList.get(index).getCompany();
			String userName = locationList.get(index).getUserName();
			String userId = locationList.get(index).getUserId();

			// A new PopupOverlay is built on every marker tap.
			PopupOverlay pop;
			pop = new PopupOverlay(mapView, new PopupClickListener() {
				// 覆盖物监听类，popup点击触发接口
				@Override
				public void onClickedPopup(int index) {
				}
			});

			popView = LayoutInflater.from(Tea_StuLocation.this).inflate(
					R.layout.mylocation_info, null);
			TextView tv_show_name = (TextView) popView
					.findViewById(R.id.tv_show_name);
			TextView tv_show_number = (TextView) popView
					.findViewById(R.id.tv_show_number);
			TextView tv_show_company = (TextView) popView
					.findViewById(R.id.tv_show_company);

			tv_show_number.setText(userId);
			tv_show_name.setText(userName);
			tv_show_company.setText(company);

			// 将学生信息显示在覆盖物上
			Bitmap bmps = ImageUtil.convertViewToBitmap(popView);

			pop.showPopup(bmps, gP, 50);

			// Returning true marks the tap as handled.
			return true;
		}
	}

	/* 自定义适配器 */
	private class StulistAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private ArrayList<LocationInfo> list;

		public StulistAdapter(Context context, ArrayList<LocationInfo> pointList) {
			// 构造方法
			mInflater = LayoutInflater.from(context);
			this.list = pointList;
			System.out.println(list.toString());
		}

		public int getCount() {
			// 数组的长度
			return list.size();
		}

		public Object getItem(int position) {
			// 获得指定位置的数组项
			return list.get(position);
		}

		/**
		 * The position doubles as the row id, since records carry no other numeric id here.
		 */
		public long getItemId(int position) {
			// 获得指定位置的数组项对应的id
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LocationInfo li = list.get(position);
			ViewHolder holder;
			View view;
			// A row is inflated only when no recycled view is offered; the holder kept as the tag
			// avoids repeated findViewById calls on reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.location_stulist_item, null);
				holder.iv_stuimg = (ImageView) view.findViewById(R.id.iv_stuimg);
				// The image view is hidden on each newly inflated row, so rows show only the id
				// and name.
				holder.iv_stuimg.setVisibility(View.GONE);
				holder.tv_stuid = (TextView) view.findViewById(R.id.tv_stuid);
				holder.tv_stuname = (TextView) view
						.findViewById(R.id.tv_stuname);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			holder.tv_stuid.setText(li.getUserId());
			holder.tv_stuname.setText(li.getUserName());
			return view;
		}

		public class ViewHolder {
			ImageView iv_stuimg;
			TextView tv_stuid;
			TextView tv_stuname;
		}
	}

	/**
	 * Created on the first list-button tap and reused afterwards.
	 */
	private PopupWindow stuListpop = null;
	private TextView tv_mylocation_title;
	private ListView stuListView;

	private void showStuListPop() {
		// Later taps toggle the existing popup between shown and dismissed.
		if (stuListpop != null) {
			if (stuListpop.isShowing()) {
				stuListpop.dismiss();
			} else {
				stuListpop.showAtLocation(
						(View) findViewById(R.id.mylocation_mapview),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		} else {
			View stuListpop_view = LayoutInflater.from(this).inflate(
					R.layout.popup_location_stulist, null);
			stuListView = (ListView) stuListpop_view
					.findViewById(R.id.stulocationlist);
			final StulistAdapter adapter = new StulistAdapter(this, pointList);
			stuListView.setAdapter(adapter);
			stuListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int index, long id) {
					View popView = LayoutInflater.from(Tea_StuLocation.this)
							.inflate(R.layout.mylocation_info, null);
					// The index is the clicked row position, which matches the record displayed in
					// that row.
					GeoPoint gp = adapter.list.get(index).getLocation();
					LocationInfo li = adapter.list.get(index);
					TextView tv_show_name = (TextView) popView
							.findViewById(R.id.tv_show_name);
					TextView tv_show_number = (TextView) popView
							.findViewById(R.id.tv_show_number);
					TextView tv_show_company = (TextView) popView
							.findViewById(R.id.tv_show_company);
					tv_show_number.setText(li.getUserId());
					tv_show_name.setText(li.getUserName());
					tv_show_company.setText(li.getCompany());

					Bitmap bmps = ImageUtil.convertViewToBitmap(popView);
					PopupOverlay popupOverlay = new PopupOverlay(mMapView,
							new PopupClickListener() {

								@Override
								public void onClickedPopup(int index) {
								}
							});
					popupOverlay.showPopup(bmps, gp, 50);
				}
			});
			// Full width, with height wrapped to the list content.
			stuListpop = new PopupWindow(stuListpop_view,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// A background drawable is set so that, together with setOutsideTouchable, a touch
			// outside the popup dismisses it.
			stuListpop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			stuListpop.setOutsideTouchable(true);
			stuListpop.update();
			// Being focusable lets the popup receive key input such as back, which dismisses it.
			stuListpop.setFocusable(true);
			stuListpop.setTouchable(true);
			stuListpop.showAtLocation(
					(View) findViewById(R.id.mylocation_mapview),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

}
