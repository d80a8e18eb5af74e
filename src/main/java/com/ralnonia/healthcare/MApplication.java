/*
 * Holds process-wide static state: the logged-in user, the user whose data is viewed, and one
 * database session that is created lazily and shared by all callers.
 */
package com.ralnonia.healthcare;

import android.app.Application;
import android.content.Context;

import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.sql.DaoMaster;
import com.ralnonia.healthcare.sql.DaoSession;

/**
 * 应用：保存当前登录用户、正在查看数据的用户和数据库会话
 */
public class MApplication extends Application {

	/**
	 * 正在查看其数据的用户（自己或家人）
	 */
	public static User reportUser;

	private static User user;// 当前登录用户，退出后为null

	private static DaoSession daoSession;// 数据库会话，第一次使用时创建

	public static void setUser(User user) {
		MApplication.user = user;
	}

	public static User getCurrentUser() {
		return user;
	}

	public static DaoSession getDaoSession(Context context) {
		// Built once from the application context, so the session does not hold on to the calling
		// activity; later calls return the same session whatever context they pass.
		if (daoSession == null) {
			DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), "healthcare-db", null);
			daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
		}
		return daoSession;
	}

}
