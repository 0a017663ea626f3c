/*
 * Builds a DefaultHttpClient whose connections come from a pool, so one instance can serve several
 * threads. The factories set the User-Agent, a fixed connect timeout and a read timeout; close
 * ends the pool.
 */
package com.torvato.lib.core.net;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The app's HTTP client: an Apache HttpClient with a thread-safe connection pool, the given
 * User-Agent and timeouts. close() releases its connections.
 */
public class AndroidHttpClient extends DefaultHttpClient {
	/**
	 * 20 seconds. It is always the connect timeout, and also the read timeout unless the
	 * two-argument newInstance is given another.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 20 * 1000;

	private AndroidHttpClient(HttpParams params) {
		super(new PoolingClientConnectionManager(), params);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return newInstance(userAgent, DEFAULT_TIMEOUT_MS);
	}

	public static AndroidHttpClient newInstance(String userAgent, int socketTimeout) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT_MS);
		// Longest wait in milliseconds for data on an open connection; in Apache HttpClient, 0
		// means wait forever.
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		HttpProtocolParams.setUserAgent(params, userAgent);
		return new AndroidHttpClient(params);
	}

	public void close() {
		// Shuts down the pool and its open connections, so the client cannot be used after this.
		getConnectionManager().shutdown();
	}
}
