// Stand-in for xUtils 2's HttpUtils: real HTTP with HttpURLConnection on a worker thread, answers on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each request on a daemon worker thread with HttpURLConnection, sending fields as a
 * URL-encoded form or, when a file exists, as multipart, and posts onStart, onSuccess with the
 * body text or onFailure to the main thread unless the handler is cancelled.
 */
public class HttpUtils {

	private static final int TIMEOUT = 15000;
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "xutils-http");
		t.setDaemon(true);
		return t;
	});

	@SuppressWarnings("unchecked")
	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<T> callBack) {
		final HttpHandler<T> handler = new HttpHandler<>();
		final Handler main = new Handler(Looper.getMainLooper());
		Runnable start = () -> {
			if (handler.isCancelled())
				return;
			callBack.onStart();
			POOL.execute(() -> {
				int code = 0;
				String body;
				try {
					HttpURLConnection c = open(method, url, params);
					code = c.getResponseCode();
					InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
					body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
					c.disconnect();
				} catch (IOException e) {
					final String msg = e.getMessage() == null ? e.toString() : e.getMessage();
					post(main, handler, () -> callBack.onFailure(new HttpException(e), msg));
					return;
				}
				final int status = code;
				final String text = body;
				if (status >= 200 && status < 300)
					post(main, handler, () -> callBack.onSuccess(new ResponseInfo<>((T) text)));
				else
					post(main, handler, () -> callBack.onFailure(new HttpException(status, text), text));
			});
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			start.run();
		else
			main.post(start);
		return handler;
	}

	private static void post(Handler main, HttpHandler<?> handler, Runnable r) {
		main.post(() -> {
			if (!handler.isCancelled())
				r.run();
		});
	}

	private static HttpURLConnection open(HttpRequest.HttpMethod method, String url, RequestParams params)
			throws IOException {
		String proxy = System.getProperty("http.proxyHost");
		// Unlike xUtils, whenever the http.proxyHost system property is set an https URL is sent
		// as plain http.
		if (proxy != null && !proxy.isEmpty() && url.startsWith("https://"))
			url = "http://" + url.substring("https://".length());
		RequestParams p = params == null ? new RequestParams() : params;
		boolean multipart = false;
		for (Object[] f : p.getFiles())
			multipart |= ((File) f[1]).isFile();
		String form = encode(p.getFields());
		if (method == HttpRequest.HttpMethod.GET && !form.isEmpty())
			url += (url.contains("?") ? "&" : "?") + form;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		c.setRequestMethod(method.name());
		if (method == HttpRequest.HttpMethod.GET)
			return c;
		c.setDoOutput(true);
		if (!multipart) {
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			return c;
		}
		String boundary = "----xutils" + UUID.randomUUID().toString().replace("-", "");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream()) {
			for (String[] f : p.getFields())
				part(out, boundary, "Content-Disposition: form-data; name=\"" + f[0] + "\"\r\n"
						+ "Content-Type: text/plain; charset=UTF-8\r\n", f[1].getBytes(StandardCharsets.UTF_8));
			for (Object[] f : p.getFiles()) {
				File file = (File) f[1];
				if (!file.isFile())
					continue;
				part(out, boundary, "Content-Disposition: form-data; name=\"" + f[0] + "\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n",
						Files.readAllBytes(file.toPath()));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	private static void part(OutputStream out, String boundary, String head, byte[] data) throws IOException {
		out.write(("--" + boundary + "\r\n" + head + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(data);
		out.write("\r\n".getBytes(StandardCharsets.UTF_8));
	}

	private static String encode(List<String[]> fields) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] f : fields) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(f[0], "UTF-8")).append('=').append(URLEncoder.encode(f[1], "UTF-8"));
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		in.close();
		return buf.toByteArray();
	}
}
