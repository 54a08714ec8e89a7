/*
 * Holds one Volley request queue, and an image loader that shares it with a memory cache of
 * bitmaps; init must run before getInstance, which returns null until then.
 */
package com.velvovex.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's single Volley queue and the image loader over it, set up by MyApp.
 */
public class RequestManager {
	private static RequestManager instance;
	private final RequestQueue requestQueue;
	private final ImageLoader imageLoader;

	private RequestManager(Context context) {
		requestQueue = Volley.newRequestQueue(context);
		imageLoader = new ImageLoader(requestQueue, new BitmapCache());
	}

	public static void init(Context context) {
		// Uses the application context so no activity is held; a second init replaces the queue
		// and loader.
		instance = new RequestManager(context.getApplicationContext());
	}

	public static RequestManager getInstance() {
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	private static class BitmapCache implements ImageLoader.ImageCache {
		/**
		 * Capped at 4 MiB of bitmap bytes: one 1000 by 1000 ARGB_8888 bitmap takes 4,000,000 bytes
		 * and nearly fills it, so least recently used entries are evicted first.
		 */
		private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};

		@Override
		public Bitmap getBitmap(String url) {
			return cache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			cache.put(url, bitmap);
		}
	}
}
