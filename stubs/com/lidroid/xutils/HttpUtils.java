/*
 * Stand-in for the part of xUtils 2 (com.lidroid.xutils) that Xutilnet calls; no registry serves
 * that library. It makes a real multipart POST on its own thread and calls back on the main thread.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {
	private final int timeout;

	public HttpUtils(int timeout) {
		this.timeout = timeout;
	}

	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		callBack.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// This stub always sends a multipart body, even when every field is text.
					// xUtils 2 sends body parameters that have no files as a URL-encoded form.
					final byte[] body = params.toMultipart();
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(timeout);
					connection.setReadTimeout(timeout);
					connection.setRequestMethod(method.name());
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + RequestParams.BOUNDARY);
					connection.setFixedLengthStreamingMode(body.length);
					try (OutputStream out = connection.getOutputStream()) {
						for (int sent = 0; sent < body.length;) {
							int n = Math.min(8192, body.length - sent);
							out.write(body, sent, n);
							sent += n;
							final long current = sent;
							main.post(new Runnable() {
								@Override
								public void run() {
									callBack.onLoading(body.length, current, true);
								}
							});
						}
					}
					if (connection.getResponseCode() >= 400) {
						throw new HttpException("HTTP " + connection.getResponseCode());
					}
					ByteArrayOutputStream reply = new ByteArrayOutputStream();
					try (InputStream in = connection.getInputStream()) {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) != -1;) {
							reply.write(buffer, 0, n);
						}
					}
					final String text = new String(reply.toByteArray(), StandardCharsets.UTF_8);
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<String>(text));
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e instanceof HttpException ? (HttpException) e : new HttpException(e), e.getMessage());
						}
					});
				}
			}
		}).start();
	}
}
