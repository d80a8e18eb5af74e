// Stand-in for a Getui SDK internal (push service, not rebuilt): keeps the values that i..p store, by key.
package com.igexin.push.core.c;

import java.util.HashMap;
import java.util.Map;

import android.database.sqlite.SQLiteDatabase;

public class f {

	private static final f instance = new f();

	final Map<Integer, String> values = new HashMap<Integer, String>();

	public static f a() {
		return instance;
	}

	static void a(f owner, SQLiteDatabase db, int key, String value) {
		owner.values.put(key, value);
	}

	void d() {
	}
}
