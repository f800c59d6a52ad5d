/*
 * Lets other apps read a downloaded APK through a content URI. openFile maps the URI's last path
 * segment to a file in the app's files dir and opens it read-only, and getType gives the APK MIME
 * type for any URI; the provider keeps no state of its own.
 */
package com.torveria.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves content://&lt;app package&gt;/&lt;hash&gt;.apk, the install URI of PushLink.getUri, read-only
 * from the app's files dir. The app declares it with its own package as authority.
 */
public class ApkProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File apkFile = new File(getContext().getFilesDir(), uri.getLastPathSegment());
		// The mode argument is not consulted: the file always opens read-only, and a missing file
		// ends in FileNotFoundException from ParcelFileDescriptor.open.
		return ParcelFileDescriptor.open(apkFile, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// The same APK type for every URI, whatever file it names.
		return "application/vnd.android.package-archive";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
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
