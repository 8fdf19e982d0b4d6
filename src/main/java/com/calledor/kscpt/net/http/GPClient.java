/*
 * Builds and runs one HTTP request. Callers set the uri, parameters, decoder and handlers, then
 * hand the instance to an executor that calls run once on a worker thread. run calls send, which
 * attaches the held cookies and stores the status, body and Set-Cookie values in fields. A task
 * posted to the main thread then calls deliver, which merges the cookies, decodes the body and
 * passes one GBean through the handlers. The parameter and handler lists are plain ArrayLists, so
 * all configuration must finish before execution.
 */
package com.calledor.kscpt.net.http;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calledor.kscpt.util.ProgressDialogUtil;
import com.calledor.kscpt.util.SPUtil;

import org.apache.commons.httpclient.Cookie;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ra.genius.net.GBean;
import ra.genius.net.http.codec.IHttpDecoder;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * One API call: the request runs on a GExecutor worker thread; the decoder and then the handlers
 * run in order on the main thread. The "_method" parameter names the HTTP method (GET, POST, PUT,
 * DELETE) and is sent too. Session cookies come from SPUtil and the server's new ones go back there.
 */
public class GPClient implements Runnable {
	/**
	 * Hosts treated as the app's own backend, both for url redirection and for sharing cookies.
	 */
	private static final List<String> FIXED_HOSTS = Arrays.asList("203.0.113.10", "203.0.113.20", "203.0.113.170", "203.0.113.1");
	private static final String CHARSET = "UTF-8";

	private final Context context;
	private String uri;
	/**
	 * Parallel lists that addParameter keeps in step; order is kept, and a repeated name is sent
	 * twice.
	 */
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();
	private IHttpDecoder decoder;
	private final List<IHttpHandler> handlers = new ArrayList<IHttpHandler>();
	private boolean progress;
	private Dialog progressDialog;

	// Filled on the worker thread, read on the main thread after the post.
	private int status;
	private String responseText;
	private final List<HttpCookie> received = new ArrayList<HttpCookie>();

	public GPClient(Context context) {
		this.context = context;
	}

	/** The int (100 or 200 at the callers) has no meaning the app shows; it is accepted and not used. */
	public GPClient(Context context, int unused) {
		this(context);
	}

	/**
	 * Points a url at the kscpt.server address (e.g. http://127.0.0.1:8080) when that system
	 * property is set and the url's host is one of the app's fixed hosts; else returns it unchanged.
	 */
	public static String wrapUrl(String url) {
		String server = System.getProperty("kscpt.server");
		if (url == null || server == null || server.length() == 0 || !FIXED_HOSTS.contains(host(url))) {
			return url;
		}
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		// Only the scheme and authority are swapped: for a fixed-host url ending in
		// "/api/v1/user/5", the result is the server value with that remainder appended.
		return server + url.substring(authorityEnd(url));
	}

	public GPClient setUri(String uri) {
		this.uri = uri;
		return this;
	}

	/** A File value is sent as a multipart upload; any other value as its text. */
	public GPClient addParameter(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	/** Shows util.ProgressDialogUtil's dialog while the call runs. */
	public void addProgress() {
		progress = true;
	}

	public GPClient setDecoder(IHttpDecoder decoder) {
		this.decoder = decoder;
		return this;
	}

	public GPClient addHandler(IHttpHandler handler) {
		handlers.add(handler);
		return this;
	}

	@Override
	public void run() {
		Handler main = new Handler(Looper.getMainLooper());
		if (progress) {
			// Posted rather than called, because the dialog must be shown on the main thread; the
			// dismiss posted below always runs after it, since posts run in order.
			main.post(new Runnable() {
				@Override
				public void run() {
					progressDialog = ProgressDialogUtil.show(context, progressDialog);
				}
			});
		}
		Exception error = null;
		// If the thread is already interrupted, the network call is skipped.
		if (!Thread.currentThread().isInterrupted()) {
			try {
				send();
			} catch (Exception e) {
				error = e;
			}
		}
		// Read after send, so an interruption during the call also suppresses delivery, while the
		// progress dialog is still dismissed.
		final boolean cancelled = Thread.currentThread().isInterrupted();
		final Exception failure = error;
		main.post(new Runnable() {
			@Override
			public void run() {
				ProgressDialogUtil.dismiss(progressDialog);
				if (!cancelled) {
					deliver(failure);
				}
			}
		});
	}

	/** The address it calls: GExecutor.cancelAndExecute replaces a pending call to the same one. */
	@Override
	public String toString() {
		return uri;
	}

	/**
	 * Runs on the main thread. Cookies are merged and the body decoded only when send succeeded;
	 * otherwise the handlers get an empty bean carrying the exception. A decoder's runtime
	 * exception is handled the same way, so the first handler always receives a bean with the
	 * status set.
	 */
	private void deliver(Exception error) {
		GBean bean = null;
		if (error == null) {
			try {
				Cookie[] cookies = keepCookies();
				bean = decoder != null ? decoder.decode(responseText, cookies) : new GBean();
			} catch (RuntimeException e) {
				error = e;
			}
		}
		if (bean == null) {
			bean = new GBean();
		}
		if (error != null) {
			bean.putException(error);
		}
		// Stays 0 when send threw before getResponseCode returned.
		bean.put(GBean.KEY_HTTP_STATUS, status);
		for (IHttpHandler handler : handlers) {
			bean = handler.handle(bean);
			// A null return from any handler ends the chain, and the remaining handlers are
			// skipped.
			if (bean == null) {
				break;
			}
		}
	}

	private void send() throws IOException {
		String method = method();
		// Only POST and PUT carry a body; every other method, DELETE included, puts the parameters
		// in the query string.
		boolean body = "POST".equals(method) || "PUT".equals(method);
		String url = wrapUrl(uri);
		if (!body && !names.isEmpty()) {
			// Joins with "&" when the uri already has a query, so "/list?page=1" becomes
			// "/list?page=1&_method=GET".
			url += (url.indexOf('?') < 0 ? "?" : "&") + formEncoded();
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setRequestMethod(method);
			// Connect timeout is 15 s and read timeout 30 s; a timeout throws, and run records it
			// as the failure.
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setUseCaches(false);
			String cookieHeader = cookieHeader();
			if (cookieHeader.length() > 0) {
				con.setRequestProperty("Cookie", cookieHeader);
			}
			if (body) {
				con.setDoOutput(true);
				// Any File parameter switches the whole body to multipart; otherwise the body is
				// form-encoded.
				if (hasFile()) {
					writeMultipart(con);
				} else {
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
					OutputStream out = con.getOutputStream();
					out.write(formEncoded().getBytes(CHARSET));
					out.close();
				}
			}
			// Throws when no response arrives, which leaves status at 0 for deliver.
			status = con.getResponseCode();
			for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					for (String value : header.getValue()) {
						// Every Set-Cookie value is kept for keepCookies, which deliver calls only
						// after a successful send.
						received.addAll(HttpCookie.parse(value));
					}
				}
			}
			// Error bodies are read too, so a 4xx or 5xx response still reaches the decoder.
			// getErrorStream can return null, and read turns that into an empty string.
			responseText = read(status >= 400 ? con.getErrorStream() : con.getInputStream());
		} finally {
			// Runs even when a write or read throws, so the connection is always released.
			con.disconnect();
		}
	}

	private String method() {
		// Example: a "_method" of " put" gives "PUT". With no such parameter, or a null value, a
		// File parameter selects POST and anything else selects GET.
		int i = names.indexOf("_method");
		if (i >= 0 && values.get(i) != null) {
			return values.get(i).toString().trim().toUpperCase();
		}
		return hasFile() ? "POST" : "GET";
	}

	private boolean hasFile() {
		for (Object value : values) {
			if (value instanceof File) {
				return true;
			}
		}
		return false;
	}

	private String formEncoded() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// URLEncoder encodes spaces as "+", and text turns a null value into an empty string,
			// which gives "name=".
			sb.append(URLEncoder.encode(names.get(i), CHARSET)).append('=').append(URLEncoder.encode(text(values.get(i)), CHARSET));
		}
		return sb.toString();
	}

	private void writeMultipart(HttpURLConnection con) throws IOException {
		String boundary = "----GPClient" + System.nanoTime();
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = con.getOutputStream();
		for (int i = 0; i < names.size(); i++) {
			Object value = values.get(i);
			// Each part is a boundary line and a Content-Disposition header naming the field.
			// Files add a filename and a content type. Then come a blank line, the data and a
			// closing CRLF.
			StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(names.get(i)).append('"');
			if (value instanceof File) {
				File file = (File) value;
				// Guessed from the file name's extension; an unknown extension falls back to
				// application/octet-stream.
				String type = URLConnection.guessContentTypeFromName(file.getName());
				head.append("; filename=\"").append(file.getName()).append("\"\r\n")
						.append("Content-Type: ").append(type != null ? type : "application/octet-stream").append("\r\n\r\n");
				out.write(head.toString().getBytes(CHARSET));
				InputStream in = new FileInputStream(file);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
			} else {
				head.append("\r\n\r\n").append(text(value));
				out.write(head.toString().getBytes(CHARSET));
			}
			out.write("\r\n".getBytes(CHARSET));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
		out.close();
	}

	/**
	 * The held session cookies whose domain and path match the url as the app wrote it; the app's
	 * fixed hosts are one backend with one login, so a cookie of one goes to all of them.
	 */
	private String cookieHeader() {
		Cookie[] held = SPUtil.getInstance().getCookie(context);
		StringBuilder sb = new StringBuilder();
		if (held == null) {
			return "";
		}
		String host = host(uri);
		String wrappedHost = host(wrapUrl(uri));
		// The path as the app wrote it, such as "/api/v1/user/5"; it is empty for a url with no
		// path.
		String path = uri.substring(authorityEnd(uri));
		for (Cookie c : held) {
			String domain = c.getDomain();
			// A cookie matches when it has no domain, or its domain is the exact host, a parent
			// domain, or the host after wrapUrl. It also matches when both the url's host and the
			// cookie's domain are fixed hosts.
			boolean domainMatch = domain == null || domain.length() == 0 || host.equals(domain) || host.endsWith("." + domain) || wrappedHost.equals(domain)
					|| FIXED_HOSTS.contains(host) && FIXED_HOSTS.contains(domain);
			// Prefix match: a cookie with path "/api" goes to "/api/v1/user/5", and a "/" cookie
			// also goes to a url with no path.
			boolean pathMatch = c.getPath() == null || path.startsWith(c.getPath()) || (path.length() == 0 && "/".equals(c.getPath()));
			if (domainMatch && pathMatch) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(c.getName()).append('=').append(c.getValue());
			}
		}
		return sb.toString();
	}

	/**
	 * Merges the cookies the server set into the held ones (same name and domain replace; expired
	 * ones are removed), saves them with SPUtil.setCookie when there were any, and returns them all.
	 */
	private Cookie[] keepCookies() {
		Cookie[] held = SPUtil.getInstance().getCookie(context);
		List<Cookie> all = new ArrayList<Cookie>();
		if (held != null) {
			all.addAll(Arrays.asList(held));
		}
		if (received.isEmpty()) {
			return all.toArray(new Cookie[0]);
		}
		String host = host(uri);
		for (HttpCookie hc : received) {
			// A leading dot is stripped, so a cookie set for ".x" replaces one held for "x"; a
			// cookie with no domain takes the url's host before wrapUrl.
			String domain = hc.getDomain() != null ? hc.getDomain().replaceFirst("^\\.", "") : host;
			// Walks backwards so that removing an entry does not skip the next one.
			for (int i = all.size() - 1; i >= 0; i--) {
				if (hc.getName().equals(all.get(i).getName()) && domain.equals(all.get(i).getDomain())) {
					all.remove(i);
				}
			}
			// An expired cookie, such as one sent with Max-Age=0, only removes the held cookie
			// with the same name and domain.
			if (!hc.hasExpired()) {
				// Stored with no expiry and not secure, with path "/" when the server gave none.
				all.add(new Cookie(domain, hc.getName(), hc.getValue(), hc.getPath() != null ? hc.getPath() : "/", null, false));
			}
		}
		Cookie[] cookies = all.toArray(new Cookie[0]);
		SPUtil.getInstance().setCookie(context, cookies);
		return cookies;
	}

	/** Index just past "scheme://authority", or 0 when the url has no scheme. */
	private static int authorityEnd(String url) {
		int start = url.indexOf("://");
		if (start < 0) {
			return 0;
		}
		int end = start + 3;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
			end++;
		}
		return end;
	}

	private static String host(String url) {
		int start = url.indexOf("://");
		if (start < 0) {
			return "";
		}
		String authority = url.substring(start + 3, authorityEnd(url));
		// Drops any user info before "@"; lastIndexOf returns -1 when there is none, so the
		// substring then starts at 0.
		authority = authority.substring(authority.lastIndexOf('@') + 1);
		int colon = authority.lastIndexOf(':');
		// Strips a port, so "h:80" gives "h"; the bracket test keeps a bracketed IPv6 literal
		// without a port whole.
		return colon >= 0 && authority.indexOf(']') < colon ? authority.substring(0, colon) : authority;
	}

	private static String text(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		// Decoded as UTF-8, whatever charset the response declares.
		return out.toString(CHARSET);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
	}
}
