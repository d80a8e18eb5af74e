/*
 * a() passes g.t, as bytes run through com.igexin.push.f.b.a, with 1 to f.a, then calls d() on the
 * owner.
 */
package com.igexin.push.core.c;

import com.igexin.push.b.d;
import com.igexin.push.core.g;

class j extends d {

	final f a;

	j(f owner) {
		this.a = owner;
	}

	@Override
	public void a() {
		f.a(f.a(), c, 1, com.igexin.push.f.b.a(String.valueOf(g.t).getBytes()));
		a.d();
	}
}
