// Stand-in for the Getui push SDK (a push service, not rebuilt): it starts nothing and only hands out
// this install's client id, which login sends as ClientID.
package com.igexin.sdk;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public class PushManager {

	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		getClientid(context);
	}

	public String getClientid(Context context) {
		SharedPreferences sp = context.getSharedPreferences("push_client", Context.MODE_PRIVATE);
		String cid = sp.getString("cid", null);
		if (cid == null) {
			cid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("cid", cid).commit();
		}
		return cid;
	}
}
