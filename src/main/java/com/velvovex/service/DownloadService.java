/*
 * Each start copies the stream on a new thread, then posts back to the main thread, where a
 * success calls the static listener with the target path and the start is closed by its id.
 */
package com.velvovex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the extra "url" into the file named by "target" off the main thread, then tells the
 * registered Downloadfinsh on the main thread and stops itself.
 */
public class DownloadService extends Service {

	public interface Downloadfinsh {
		void finsh(String path);
	}

	/**
	 * Static: the last one set hears every finished download; a failed download never calls it.
	 */
	private static Downloadfinsh downloadfinsh;

	public static void setDownloadfinsh(Downloadfinsh finsh) {
		downloadfinsh = finsh;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String url = intent.getStringExtra("url");
		final String target = intent.getStringExtra("target");
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean done = download(url, target);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (done && downloadfinsh != null) {
							downloadfinsh.finsh(target);
						}
						// stopSelf with this start id stops the service only if no later start
						// came in, so overlapping downloads keep running.
						stopSelf(startId);
					}
				});
			}
		}).start();
		// If the process is killed, the service is not restarted.
		return START_NOT_STICKY;
	}

	private static boolean download(String url, String target) {
		try (InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
