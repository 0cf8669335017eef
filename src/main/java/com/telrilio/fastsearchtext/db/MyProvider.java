/*
 * Exposes two SQLite tables, scanned books and saved search queries, through content URIs, each in
 * a whole-table form and a single-row form ending in a numeric id. Every operation maps the URI to
 * a table through the static matcher and turns a single-row URI into an _id condition. It then
 * runs against the AppDB helper created in onCreate. Observers of the URI are notified after each
 * delete and update and after a successful insert, and query cursors watch the URI they were
 * opened with.
 */
package com.telrilio.fastsearchtext.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

public class MyProvider extends ContentProvider {
	public static final String AUTHORITY = "com.telrilio.fastsearchtext.db.sql.my_provider";
	private static final String TABLE_SCANNING_BOOKS = "table_scanning_books";
	private static final String TABLE_SEARCH = "table_search";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/");
	public static final Uri SCANNING_BOOKS_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_SCANNING_BOOKS);
	public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + TABLE_SEARCH);

	public static final int ALL_SCANNING_BOOKS = 1;

	public static final int SINGLE_SCANNING_BOOKS = 2;
	public static final int ALL_SEARCH = 3;
	public static final int SINGLE_SEARCH = 4;
	private static final String _ID = "_id";
	private static final String TAG = "AppProvider";

	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		// The # wildcard matches only a numeric segment, so in the single-row cases the last path
		// segment is digits when it is spliced into the _id condition.
		sUriMatcher.addURI(AUTHORITY, TABLE_SCANNING_BOOKS, ALL_SCANNING_BOOKS);
		sUriMatcher.addURI(AUTHORITY, TABLE_SCANNING_BOOKS + "/#",
				SINGLE_SCANNING_BOOKS);
		sUriMatcher.addURI(AUTHORITY, TABLE_SEARCH, ALL_SEARCH);
		sUriMatcher.addURI(AUTHORITY, TABLE_SEARCH + "/#", SINGLE_SEARCH);
	}

	private AppDB mDatabase;

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case ALL_SCANNING_BOOKS:
			return "vnd.android.cursor.dir/vnd.endcodedev.all_SCANNING_BOOKS";
		case SINGLE_SCANNING_BOOKS:
			return "vnd.android.cursor.item/vnd.endcodedev.single_SCANNING_BOOKS";

		case ALL_SEARCH:
			return "vnd.android.cursor.dir/vnd.endcodedev.all_search";
		case SINGLE_SEARCH:
			return "vnd.android.cursor.item/vnd.endcodedev.single_search";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table;
		String finalSelection;
		switch (sUriMatcher.match(uri)) {

		case ALL_SCANNING_BOOKS:
			table = TABLE_SCANNING_BOOKS;
			finalSelection = selection;
			break;
		case SINGLE_SCANNING_BOOKS:
			table = TABLE_SCANNING_BOOKS;
			String bookId = uri.getLastPathSegment();
			// An id URI narrows any caller selection with AND. For example, selection "name = ?"
			// on table_search/5 becomes "name = ? AND _id = 5"; with an empty selection only "_id
			// = 5" is used.
			if (TextUtils.isEmpty(selection)) {
				finalSelection = _ID + " = " + bookId;
			} else {
				finalSelection = selection + " AND " + _ID + " = " + bookId;
			}
			break;

		case ALL_SEARCH:
			table = TABLE_SEARCH;
			finalSelection = selection;
			break;
		case SINGLE_SEARCH:
			table = TABLE_SEARCH;
			String searchId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				finalSelection = _ID + " = " + searchId;
			} else {
				finalSelection = selection + " AND " + _ID + " = " + searchId;
			}
			break;

		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		// Observers are notified even when no row matched.
		int cnt = db.delete(table, finalSelection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return cnt;
	}

	@Override
	public boolean onCreate() {
		Log.d(TAG, "on create DB");
		mDatabase = new AppDB(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A null ContentValues throws before the database is opened.
		if (values == null) {
			throw new NullPointerException();
		}
		long rowId;
		String tableName;
		Uri rowUri = null;
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {

		case ALL_SCANNING_BOOKS:
			tableName = TABLE_SCANNING_BOOKS;
			break;
		// Inserting through a single-row URI goes into the same table; the id in that URI is not
		// used, and the row gets a new _id.
		case SINGLE_SCANNING_BOOKS:
			tableName = TABLE_SCANNING_BOOKS;
			break;

		case ALL_SEARCH:
			tableName = TABLE_SEARCH;
			break;
		case SINGLE_SEARCH:
			tableName = TABLE_SEARCH;
			break;
		default:
			throw new IllegalArgumentException("Invalid Uri: " + uri);
		}
		// SQLiteDatabase.insert returns -1 when the row is rejected, for example a duplicate name
		// in table_search or duplicate data in table_scanning_books, both declared UNIQUE. In that
		// case null is returned and nothing is notified.
		rowId = db.insert(tableName, null, values);
		if (rowId > 0) {
			rowUri = ContentUris.withAppendedId(Uri.withAppendedPath(CONTENT_URI, tableName), rowId);
			getContext().getContentResolver().notifyChange(uri, null);
			Log.i(TAG, "INSERTED");
		} else {
			Log.i(TAG, "NOT INSERTED");
		}
		return rowUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c;
		SQLiteDatabase db;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = null;

		switch (sUriMatcher.match(uri)) {
		case ALL_SCANNING_BOOKS:
			table = TABLE_SCANNING_BOOKS;
			break;
		case SINGLE_SCANNING_BOOKS:
			table = TABLE_SCANNING_BOOKS;
			String bookId = uri.getLastPathSegment();
			// SQLiteQueryBuilder joins this appended id condition with any caller selection by
			// AND.
			queryBuilder.appendWhere(_ID + " =" + bookId);
			break;

		case ALL_SEARCH:
			table = TABLE_SEARCH;
			break;
		case SINGLE_SEARCH:
			table = TABLE_SEARCH;
			String searchId = uri.getLastPathSegment();
			queryBuilder.appendWhere(_ID + " =" + searchId);
			break;

		default:
			throw new IllegalArgumentException("Invalid Uri: " + uri);
		}
		Log.i("query", table);

		if (selection != null && selectionArgs != null) {
			Log.i("query", selection);
			Log.i("query", Arrays.toString(selectionArgs));
		}
		queryBuilder.setTables(table);
		db = mDatabase.getReadableDatabase();
		c = queryBuilder.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// The cursor watches the requested URI, so the notifyChange calls made by the write
		// methods reach it.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String finalSelection;
		String table;
		switch (sUriMatcher.match(uri)) {

		case ALL_SCANNING_BOOKS:
			table = TABLE_SCANNING_BOOKS;
			finalSelection = selection;
			break;
		case SINGLE_SCANNING_BOOKS:
			table = TABLE_SCANNING_BOOKS;
			String bookId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				finalSelection = _ID + " = " + bookId;
			} else {
				finalSelection = selection + " AND " + _ID + " = " + bookId;
			}
			break;

		case ALL_SEARCH:
			table = TABLE_SEARCH;
			finalSelection = selection;
			break;
		case SINGLE_SEARCH:
			table = TABLE_SEARCH;
			String searchId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				finalSelection = _ID + " = " + searchId;
			} else {
				finalSelection = selection + " AND " + _ID + " = " + searchId;
			}
			break;

		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		int cnt = db.update(table, values, finalSelection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return cnt;
	}

	/**
	 * Database
	 * 
	 * @see SQLiteOpenHelper
	 * 
	 */
	private static class AppDB extends SQLiteOpenHelper {

		public static final String DATABASE_NAME = "fastsearchtextdb";

		/**
		 * Raising this number makes onUpgrade run, which drops both tables and recreates them
		 * empty, so all stored rows are lost.
		 */
		public static final int DATABASE_VERSION = 1;

		public AppDB(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		/**
		 * Runs when the database file is first created. table_search stamps each row with
		 * date_added from CURRENT_TIMESTAMP and keeps name unique. table_scanning_books keeps its
		 * own _id apart from the id column, which stores the id string handed in, and keeps data
		 * unique.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuilder createTableSearch = new StringBuilder();
			createTableSearch.append("CREATE TABLE IF NOT EXISTS ");
			createTableSearch.append(TABLE_SEARCH);
			createTableSearch.append(" ( ");
			createTableSearch.append(_ID);
			createTableSearch.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			createTableSearch.append("date_added");
			createTableSearch.append(" DATETIME DEFAULT CURRENT_TIMESTAMP,");
			createTableSearch.append("name VARCHAR UNIQUE");
			createTableSearch.append(");");
			db.execSQL(createTableSearch.toString());

			StringBuilder createTableScanningBooks = new StringBuilder();
			createTableScanningBooks.append("CREATE TABLE IF NOT EXISTS ");
			createTableScanningBooks.append(TABLE_SCANNING_BOOKS);
			createTableScanningBooks.append(" ( ");
			createTableScanningBooks.append(_ID);
			createTableScanningBooks
					.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			createTableScanningBooks.append("id VARCHAR,");
			createTableScanningBooks.append("data VARCHAR UNIQUE,");
			createTableScanningBooks.append("title VARCHAR");
			createTableScanningBooks.append(");");
			db.execSQL(createTableScanningBooks.toString());

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "on upgrade table");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCANNING_BOOKS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH);
			onCreate(db);
		}

	}

}
