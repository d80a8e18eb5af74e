/*
 * Subclass of d whose a() calls f.a with f.a(), c, 9 and g.S as a string.
 */
package com.igexin.push.core.c;

import com.igexin.push.b.d;
import com.igexin.push.core.g;

class k extends d {

	final f a;

	k(f owner) {
		this.a = owner;
	}

	@Override
	public void a() {
		f.a(f.a(), c, 9, String.valueOf(g.S));
	}

}
