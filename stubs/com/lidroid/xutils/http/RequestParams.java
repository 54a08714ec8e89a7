/*
 * Stand-in for xUtils 2's RequestParams (see HttpUtils): text and file fields of a multipart body.
 */
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	/**
	 * This stub uses one fixed boundary for every body, unlike xUtils 2, which generates a random
	 * boundary for each multipart entity.
	 */
	public static final String BOUNDARY = "----xutils-stub-boundary-7d91";
	private final List<Object[]> fields = new ArrayList<Object[]>();

	public void addBodyParameter(String name, String value) {
		fields.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		fields.add(new Object[] { name, file });
	}

	public byte[] toMultipart() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object[] field : fields) {
			StringBuilder head = new StringBuilder("--").append(BOUNDARY).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(field[0]).append('"');
			if (field[1] instanceof File) {
				File file = (File) field[1];
				head.append("; filename=\"").append(file.getName()).append("\"\r\n")
						.append("Content-Type: application/octet-stream\r\n\r\n");
				out.write(head.toString().getBytes(StandardCharsets.UTF_8));
				out.write(Files.readAllBytes(file.toPath()));
			} else {
				head.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").append(field[1]);
				out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			}
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}
}
