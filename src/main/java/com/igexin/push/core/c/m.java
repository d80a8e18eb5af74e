/*
 * Subclass of d whose a() calls f.a with f.a(), c, 10 and g.T as a string.
 */
package com.igexin.push.core.c;

import com.igexin.push.b.d;
import com.igexin.push.core.g;

class m extends d {

	final f a;

	m(f owner) {
		this.a = owner;
	}

	@Override
	public void a() {
		f.a(f.a(), c, 10, String.valueOf(g.T));
	}

}
