package com.velvovex.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folder on external storage.
 */
public class SDCardUtil {
	private final Context context;

	public SDCardUtil(Context context) {
		this.context = context;
	}

	public String getPath() {
		File dir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/** Copies the picture at uri into a new file of this folder; null when it cannot be read. */
	public File save(Uri uri) {
		File file = new File(getPath(), System.currentTimeMillis() + ".jpg");
		try (InputStream in = context.getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
