/*
 * Stores downloaded bitmaps in a DiskLruCache with one value per entry, hashing each caller key to
 * a name the cache accepts. put copies a stream into an entry and commits it, and getBitmap
 * decodes that entry back, so both sides must use the same key string.
 */
package com.evrelio.dissuehubhubs.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps stored on disk under any string key, kept within a size limit by DiskLruCache.
 */
public class SimpleDiskCache {

	private final DiskLruCache diskLruCache;

	private SimpleDiskCache(File dir, int appVersion, long maxSize) throws IOException {
		// The value count of 1 is why every read and write below uses index 0.
		diskLruCache = DiskLruCache.open(dir, appVersion, 1, maxSize);
	}

	public static synchronized SimpleDiskCache open(File dir, int appVersion, long maxSize) throws IOException {
		return new SimpleDiskCache(dir, appVersion, maxSize);
	}

	/**
	 * Returns the stored bitmap for the key, or null when there is none.
	 */
	public BitmapEntry getBitmap(String key) throws IOException {
		DiskLruCache.Snapshot snapshot = diskLruCache.get(toInternalKey(key));
		if (snapshot == null) {
			return null;
		}
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(snapshot.getInputStream(0));
			// Data that does not decode as an image reads as absent, the same as a missing key.
			return (bitmap == null) ? null : new BitmapEntry(bitmap);
		} finally {
			// The snapshot is closed even when decoding throws, which frees its entry for later
			// edits.
			snapshot.close();
		}
	}

	public void put(String key, InputStream is) throws IOException {
		DiskLruCache.Editor editor = diskLruCache.edit(toInternalKey(key));
		if (editor == null) {
			// another put of this key is in progress
			return;
		}
		OutputStream out = editor.newOutputStream(0);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.close();
			// The stream is closed before commit, so all bytes are in the entry when it becomes
			// visible to get.
			editor.commit();
		} catch (IOException e) {
			out.close();
			// Abort drops the half-written entry, and the error goes on to the caller.
			editor.abort();
			throw e;
		}
	}

	// DiskLruCache keys are limited to [a-z0-9_-]{1,64}
	private static String toInternalKey(String key) {
		// The MD5 digest, as an unsigned number in lowercase hex, has at most 32 characters from
		// [0-9a-f], which keeps it within the cache's key rule. Leading zero digits are dropped,
		// so a digest starting 0x0f gives a 31-character key.
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return new BigInteger(1, md5.digest(key.getBytes(StandardCharsets.UTF_8))).toString(16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class BitmapEntry {
		private final Bitmap bitmap;

		public BitmapEntry(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}
	}
}
