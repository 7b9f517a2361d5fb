/*
 * Wraps one HttpURLConnection call. Headers and the method are set before execute, which opens the
 * connection, sends the request, checks the status and reads the whole body into memory. Each
 * execute opens a new connection and always disconnects it.
 */
package net.ixrivan.fensator.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to an address (its parameters in the query), sent with HttpURLConnection.
 */
public class HttpRequest {
	private final String url;
	/**
	 * Insertion order is kept; adding the same name twice keeps the later value in the first
	 * position.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private HttpMethod method = HttpMethod.GET;

	/**
	 * The context is not kept.
	 */
	public HttpRequest(String url, Context context) {
		this.url = url;
	}

	public final void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public final void setMethod(HttpMethod method) {
		this.method = method;
	}

	/**
	 * Sends the request and returns the body of the reply, read as UTF-8.
	 * 
	 * @throws IOException when the server cannot be reached or replies with an error status
	 */
	public final String execute() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Connecting and reading get ten seconds each, and a timeout comes out as an
			// IOException.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod(method.name());
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			// Any status of 300 or more throws, so only a reply below 300 has its body read.
			if (connection.getResponseCode() >= 300) {
				throw new IOException("HTTP " + connection.getResponseCode() + " : " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the reply declares.
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
