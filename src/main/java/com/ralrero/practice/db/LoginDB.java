/*
 * After a successful login it saves the profile, records the login with TableLogin, and stores the
 * user id in the "current_id" preference and in CommonDBO.currentId, where the screens look first.
 */
package com.ralrero.practice.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.util.TimeRender;

/**
 * @Description 登录成功后的本地数据更新
 */
public class LoginDB {

	/**
	 * @Description 保存用户信息、登录记录和当前用户id
	 * @return boolean true 该账号在本机第一次登录
	 */
	public static boolean loginDataUpdate(Context context, UserInfo user) {
		CommonDBO.updateUser(user);
		// 已有登录记录时返回true
		boolean isLogin = TableLogin.getInstance().isLogin(user.getUserId(),
				TimeRender.getStrDate());
		SharedPreferences.Editor edit = context.getSharedPreferences(
				"sp_practice", Context.MODE_PRIVATE).edit();
		edit.putString("current_id", user.getUserId());
		// commit writes synchronously, so the id is on disk before this returns.
		edit.commit();
		CommonDBO.currentId = user.getUserId();
		// Inverted so that true means no earlier login record for this account.
		return !isLogin;
	}
}
