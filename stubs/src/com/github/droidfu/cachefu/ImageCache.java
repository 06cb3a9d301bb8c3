/*
 * Stand-in for the droid-fu caches (com.github.droidfu), which no registry serves: entries kept in
 * memory and in a folder of the app's cache dir, each expiring a number of minutes after it was put.
 */
package com.github.droidfu.cachefu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageCache extends AbstractCache<byte[]> {

	public ImageCache(int initialCapacity, long expirationInMinutes, int maxConcurrentThreads) {
		super("images", initialCapacity, expirationInMinutes);
	}

	@Override
	protected void writeValue(OutputStream out, byte[] value) throws IOException {
		out.write(value);
	}

	@Override
	protected byte[] readValue(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
