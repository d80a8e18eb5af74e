/*
 * Subclass of d whose a() calls f.a with f.a(), c, 13 and g.P.
 */
package com.igexin.push.core.c;

import com.igexin.push.b.d;
import com.igexin.push.core.g;

class p extends d {

	final f a;

	p(f owner) {
		this.a = owner;
	}

	@Override
	public void a() {
		f.a(f.a(), c, 13, g.P);
	}
}
