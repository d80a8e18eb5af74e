/*
 * Subclass of d whose a() calls f.a with f.a(), c, 16 and g.R as a string.
 */
package com.igexin.push.core.c;

import com.igexin.push.b.d;
import com.igexin.push.core.g;

class i extends d {

	final f a;

	i(f owner) {
		this.a = owner;
	}

	@Override
	public void a() {
		f.a(f.a(), c, 16, String.valueOf(g.R));
	}

}
