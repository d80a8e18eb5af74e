/*
 * Process-wide singleton created lazily under the class lock, with every map access synchronized
 * on the instance. Entries stay in the map after their bitmap is collected and are replaced when
 * the same url is put again.
 */
package com.ralnonia.healthcare.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 以图片URL为键的内存图片缓存，值为软引用，内存紧张时可被回收
 */
public class BitmapCache {
	private static BitmapCache instance;
	private Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	private BitmapCache() {
	}

	public static synchronized BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	public synchronized void putSoftReference(Bitmap bitmap, String url) {
		cache.put(url, new SoftReference<Bitmap>(bitmap));
	}

	/**
	 * 未缓存或已被回收时返回null
	 */
	public synchronized Bitmap getBitmap(String url) {
		SoftReference<Bitmap> reference = cache.get(url);
		if (reference == null) {
			return null;
		}
		return reference.get();
	}
}
