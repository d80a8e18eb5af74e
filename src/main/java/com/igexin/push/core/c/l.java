/*
 * Subclass of d whose a() calls f.a with f.a(), c, 12 and g.O as a string.
 */
package com.igexin.push.core.c;

import com.igexin.push.b.d;
import com.igexin.push.core.g;

class l extends d {

	final f a;

	l(f owner) {
		this.a = owner;
	}

	@Override
	public void a() {
		f.a(f.a(), c, 12, String.valueOf(g.O));
	}

}
