// Stand-in for a Getui SDK internal (push service, not rebuilt): the base type that com/igexin/push/core/c/i..p extend.
package com.igexin.push.b;

import android.database.sqlite.SQLiteDatabase;

public abstract class d {

	protected SQLiteDatabase c;

	public abstract void a();
}
