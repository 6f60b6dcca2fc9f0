// Stand-in for the device's media store (Robolectric has none): answers queries on
// MediaStore.Images.Media.EXTERNAL_CONTENT_URI from the image files under one folder, the
// system property media.root or else the external storage. Registered by the launcher and tests.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

public class MediaStoreProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Ignores uri, selection and selectionArgs and only honors DESC by file time, unlike the
	 * platform media store, which filters rows by them.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String root = System.getProperty("media.root");
		List<File> files = new ArrayList<File>();
		scan(root != null ? new File(root) : Environment.getExternalStorageDirectory(), files);
		final boolean desc = sortOrder != null && sortOrder.toUpperCase().contains("DESC");
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				int c = Long.compare(a.lastModified(), b.lastModified());
				return desc ? -c : c;
			}
		});
		MatrixCursor cursor = new MatrixCursor(projection);
		long id = 1;
		for (File file : files) {
			BufferedImage image;
			try {
				image = ImageIO.read(file);
			} catch (IOException e) {
				continue;
			}
			if (image == null) {
				continue;
			}
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String column = projection[i];
				if (MediaStore.Images.Media._ID.equals(column)) {
					row[i] = id;
				} else if (MediaStore.Images.Media.DATA.equals(column)) {
					row[i] = file.getAbsolutePath();
				} else if (MediaStore.Images.Media.WIDTH.equals(column)) {
					row[i] = image.getWidth();
				} else if (MediaStore.Images.Media.HEIGHT.equals(column)) {
					row[i] = image.getHeight();
				} else if (MediaStore.Images.Media.DATE_MODIFIED.equals(column)) {
					row[i] = file.lastModified() / 1000;
				}
			}
			cursor.addRow(row);
			id++;
		}
		return cursor;
	}

	private void scan(File dir, List<File> out) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			String name = child.getName().toLowerCase();
			if (child.isDirectory()) {
				scan(child, out);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				out.add(child);
			}
		}
	}

	/**
	 * The media scan that a camera intent asks for its file:// output; answers the scanned file.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle result = new Bundle();
		result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return result;
	}

	@Override
	public String getType(Uri uri) {
		return "image/*";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
