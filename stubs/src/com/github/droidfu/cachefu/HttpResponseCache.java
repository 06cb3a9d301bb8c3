/*
 * Stand-in for the droid-fu caches (com.github.droidfu), which no registry serves: entries kept in
 * memory and in a folder of the app's cache dir, each expiring a number of minutes after it was put.
 */
package com.github.droidfu.cachefu;

import com.github.droidfu.http.CachedHttpResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpResponseCache extends AbstractCache<CachedHttpResponse.ResponseData> {

	public HttpResponseCache(int initialCapacity, long expirationInMinutes, int maxConcurrentThreads) {
		super("http", initialCapacity, expirationInMinutes);
	}

	@Override
	protected void writeValue(OutputStream out, CachedHttpResponse.ResponseData value) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(value.getStatusCode());
		data.write(value.getResponseBody());
		data.flush();
	}

	@Override
	protected CachedHttpResponse.ResponseData readValue(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		int statusCode = data.readInt();
		return new CachedHttpResponse.ResponseData(statusCode, data.readAllBytes());
	}
}
