/*
 * Stand-in for the system's media store (authority "media"), which Robolectric doesn't have. On
 * creation it lists the files under external storage into one table of the columns the app reads,
 * and serves query, update and delete on MediaStore.Files' "external" collection and on one row of
 * it by id. The start and the tests register it.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
				+ " title TEXT, mime_type TEXT, date_added INTEGER, _size INTEGER)");
		addFiles(Environment.getExternalStorageDirectory());
		return true;
	}

	private void addFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				addFiles(file);
				continue;
			}
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			ContentValues values = new ContentValues();
			values.put("_data", file.getAbsolutePath());
			values.put("title", dot > 0 ? name.substring(0, dot) : name);
			values.put("mime_type", name.toLowerCase(Locale.ROOT).endsWith(".txt") ? "text/plain" : null);
			values.put("date_added", file.lastModified() / 1000);
			values.put("_size", file.length());
			mDb.insert("files", null, values);
		}
	}

	/** True for ".../external/file/<id>", one row; false for the collection. */
	private static boolean isRow(Uri uri) {
		return uri.getPathSegments().size() > 2;
	}

	private static String where(Uri uri, String selection) {
		return isRow(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return isRow(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs,
				new String[] { uri.getLastPathSegment() }) : selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mDb.query("files", projection, where(uri, selection), args(uri, selectionArgs),
				null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update("files", values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete("files", where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
