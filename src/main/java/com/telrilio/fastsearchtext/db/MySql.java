/*
 * Static helpers that act on text files through two content providers. The system MediaStore is
 * where files are listed, renamed and deleted; the app's own MyProvider stores saved search
 * queries and the list of books already scanned. Books not yet scanned are the MediaStore
 * text/plain files minus that list. rescan empties the list, clears the private index directory
 * and restarts the app.
 */
package com.telrilio.fastsearchtext.db;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.telrilio.fastsearchtext.model.FileModel;
import com.telrilio.fastsearchtext.utils.MyUtils;

import java.io.File;
import java.util.ArrayList;

public class MySql {
	/**
	 * Returns true only when a non-empty path names an existing file that File.delete removed.
	 */
	private static boolean deleteFile(String data) {
		boolean is_success = false;
		if (!TextUtils.isEmpty(data)) {
			File file = new File(data);
			if (file.exists()) {
				is_success = file.delete();
			}
		}
		return is_success;
	}

	public static boolean removeMedia(Context ctx, String id, String data) {
		// Long.valueOf throws NumberFormatException when id is null or not a number, before any
		// file is touched.
		Uri uri = MediaStore.Files.getContentUri("external", Long.valueOf(id));
		boolean isSuccess = deleteFile(data);
		// The MediaStore row is deleted only after the file itself is gone, so a failed file
		// delete leaves both in place.
		if (isSuccess) {
			
			ctx.getContentResolver().delete(uri, null, null);
		}
		return isSuccess;
	}

	public static boolean renameMedia(Context ctx, String id, String newTitle,
			String newFilename, String data, boolean isRenameFile) {
		boolean isSuccess = false;
		Uri uri = MediaStore.Files.getContentUri("external", Long.valueOf(id));

		// With isRenameFile, the file on disk is moved and MediaStore gets the new title and path.
		// Otherwise only the TITLE column changes, and success means at least one row was updated.
		if (isRenameFile) {
			String titleStr = MediaStore.MediaColumns.TITLE;
			String dataStr = MediaStore.MediaColumns.DATA;
			String dir = MyUtils.getFileDir(data);
			String fileFormat = MyUtils.getFileFormat(data);

			File oldFile = new File(data);

			String cleanTitle = MyUtils.cleanFilename(newTitle);
			String cleanName = MyUtils.cleanFilename(newFilename);
			// The new path is dir + "/" + cleanName + "." + fileFormat: dir "/books", name "notes"
			// and format "txt" give /books/notes.txt. If that file exists, the current time in
			// milliseconds is appended, as in /books/notes_<millis>.txt.
			File newFile = new File(dir + "/" + cleanName + "." + fileFormat);
			if (newFile.exists()) {
				newFile = new File(dir + "/" + cleanName + "_"
						+ System.currentTimeMillis() + "." + fileFormat);
			}

			isSuccess = oldFile.renameTo(newFile);

			// MediaStore is updated only when the rename on disk succeeded.
			if (isSuccess) {
				ContentValues valuesMedia = new ContentValues();

				valuesMedia.put(titleStr, cleanTitle);
				valuesMedia.put(dataStr, newFile.getAbsolutePath());
				ctx.getContentResolver().update(uri, valuesMedia, null, null);
			}
		} else {
			ContentValues valuesMedia = new ContentValues();
			valuesMedia.put(MediaStore.MediaColumns.TITLE, newTitle);
			int c = ctx.getContentResolver().update(uri, valuesMedia, null,
					null);
			isSuccess = c > 0;
		}

		return isSuccess;
	}

	public static void saveSearchQuery(Context ctx, String query) {
		Uri uri = MyProvider.SEARCH_URI;
		ContentResolver cr = ctx.getContentResolver();
		ContentValues cvTemp = new ContentValues(1);
		cvTemp.put("name", query);
		// Since name is UNIQUE in table_search, saving the same query twice is rejected by the
		// provider's insert, which then returns null; the result is not checked here.
		cr.insert(uri, cvTemp);
	}
	
	public static void addScanningBook (Context ctx,FileModel bookModel) {
		ContentValues values = new ContentValues();
		values.put("id", bookModel.getId());
		values.put("title", bookModel.getTitle());
		values.put("data", bookModel.getData());
		// data is UNIQUE in table_scanning_books, so a book whose path is already stored is not
		// added again.
		ctx.getContentResolver().insert(MyProvider.SCANNING_BOOKS_URI,values);
	}
	
	public static ArrayList<FileModel> getBookList(Context ctx) {
		String [] projection = { MediaStore.Files.FileColumns.MIME_TYPE,MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE,MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_ADDED};
		ArrayList<FileModel> list = new  ArrayList<FileModel>();
		// Only rows whose MIME type is exactly text/plain are listed.
		final String selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ?";
		final String[] arg = {"text/plain"};
		final Cursor c = ctx.getContentResolver().query( MediaStore.Files.getContentUri("external"), projection, selection, arg, null );
		// moveToFirst returns false on an empty cursor, so no matches give an empty list. The
		// cursor is closed in either case.
		if (c != null  && c.moveToFirst()) {
			do {
				final String data = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.DATA));
				final String title = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.TITLE));
				final String id = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
				final FileModel bm = new FileModel();
				bm.setId(id);
				bm.setData(data);
				bm.setTitle(title);
				list.add(bm);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return list;
	}
	
	public static ArrayList<FileModel>  getScanningBookList(Context ctx) {
		ArrayList<FileModel> list = new ArrayList<FileModel>();
		final Cursor c = ctx.getContentResolver().query(MyProvider.SCANNING_BOOKS_URI, null, null, null, null);
		if (c != null  && c.moveToFirst()) {
			do {
				final String data = c.getString(c.getColumnIndex("data"));
				final String title = c.getString(c.getColumnIndex("title"));
				// This is the id column stored by addScanningBook, not the table's own _id.
				final String id = c.getString(c.getColumnIndex("id"));
				final FileModel bm = new FileModel();
				bm.setId(id);
				bm.setData(data);
				bm.setTitle(title);
				list.add(bm);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return list;
	}

	public static String getBookPath(Context ctx,String title) {
		String path = null;
		String [] projection = { MediaStore.Files.FileColumns.MIME_TYPE,MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE,MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_ADDED};
		final String selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ? AND " + MediaStore.Files.FileColumns.TITLE + " = ?"; // get selection query
		final String[] arg = {"text/plain",title}; // get text/plain document and title of the book is given 
		final Cursor c = ctx.getContentResolver().query( MediaStore.Files.getContentUri("external"), projection, selection, arg, null );
		// When several files share the title, only the first row's path is returned; null is
		// returned when none match.
		if (c != null  && c.moveToFirst()) {
				path = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.DATA));
			} 
		if (c != null) {
			c.close();
		}
		return path;
	}
	
	public static ArrayList<FileModel> getNotScanningBooks(Context ctx) {
		ArrayList<FileModel> list = getBookList(ctx);
		ArrayList<FileModel> listScanning = getScanningBookList(ctx);
		// removeAll matches entries of the two lists with FileModel.equals, since they are
		// separate objects built from different providers.
		list.removeAll(listScanning);
		return list;
	}
	
	public static void rescan(Activity ctx) {
		// Deleting through the whole-table URI with no selection removes every scanned-book row.
		// The index files are cleared and the app restarted only when at least one row was
		// removed.
		int result = ctx.getContentResolver().delete(MyProvider.SCANNING_BOOKS_URI, null, null);
		if (result > 0) {
			// delete builded index
			File indexDir = ctx.getDir("index", Context.MODE_PRIVATE);
			if(indexDir.exists()){
				File [] list = indexDir.listFiles();
				for (File file : list ) {
					file.delete();
					Log.i("rescan", file.getName() + "");
				}
			}
			
			 // Restarting comes last, after the index files have been deleted.
			 MyUtils.restartApplication(ctx);
		}
	}
	
}
