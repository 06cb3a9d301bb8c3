/*
 * Stand-in for the droid-fu caches (com.github.droidfu), which no registry serves: entries kept in
 * memory and in a folder of the app's cache dir, each expiring a number of minutes after it was put.
 */
package com.github.droidfu.cachefu;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCache<V> {
	private final String name;
	private final long expirationMillis;
	private final Map<String, V> memory = new HashMap<String, V>();
	private final Map<String, Long> putTimes = new HashMap<String, Long>();
	private File diskDir;

	protected AbstractCache(String name, int initialCapacity, long expirationInMinutes) {
		this.name = name;
		this.expirationMillis = expirationInMinutes * 60 * 1000;
	}

	/**
	 * storageDevice is ignored here and the folder is always under the app's cache dir, whereas
	 * droid-fu's own cache uses this argument to choose internal storage or the SD card.
	 */
	public void enableDiskCache(Context context, int storageDevice) {
		diskDir = new File(context.getCacheDir(), "droidfu/" + name);
		diskDir.mkdirs();
	}

	public String getDiskCacheDirectory() {
		return diskDir == null ? null : diskDir.getAbsolutePath();
	}

	protected abstract void writeValue(OutputStream out, V value) throws IOException;

	protected abstract V readValue(InputStream in) throws IOException;

	private File fileOf(String key) {
		return diskDir == null ? null : new File(diskDir, key);
	}

	private boolean expired(long putTime) {
		return System.currentTimeMillis() - putTime >= expirationMillis;
	}

	public synchronized boolean containsKey(String key) {
		Long putTime = putTimes.get(key);
		if (putTime != null && !expired(putTime)) {
			return true;
		}
		File file = fileOf(key);
		return file != null && file.isFile() && !expired(file.lastModified());
	}

	public synchronized V get(String key) {
		if (!containsKey(key)) {
			return null;
		}
		V value = memory.get(key);
		if (value == null || expired(putTimes.get(key))) {
			try (InputStream in = new FileInputStream(fileOf(key))) {
				value = readValue(in);
			} catch (IOException e) {
				return null;
			}
		}
		return value;
	}

	public synchronized V put(String key, V value) {
		memory.put(key, value);
		putTimes.put(key, System.currentTimeMillis());
		File file = fileOf(key);
		if (file != null) {
			try (OutputStream out = new FileOutputStream(file)) {
				writeValue(out, value);
			} catch (IOException e) {
				file.delete();
			}
		}
		return value;
	}

	public synchronized void clear() {
		memory.clear();
		putTimes.clear();
		File[] files = diskDir == null ? null : diskDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
