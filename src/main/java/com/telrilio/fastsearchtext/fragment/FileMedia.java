/*
 * Lists the device's plain-text files from the media store and lets the user narrow them by title.
 * A loader fills the list with every external file whose MIME type is text/plain, sorted by date
 * added, and delivers it through the inherited loader callbacks. Typing in the filter field sends
 * the text through the adapter's filter, which runs a title query on a worker thread and puts the
 * resulting cursor in the adapter. Both queries share one projection, so the list rows and the
 * click handler always find the title and path columns. Tapping a row opens that file; the menu
 * button shows or hides the filter field and keyboard.
 */
package com.telrilio.fastsearchtext.fragment;

import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.telrilio.fastsearchtext.R;
import com.telrilio.fastsearchtext.adapter.FileCursorAdapter;
import com.telrilio.fastsearchtext.utils.MyUtils;
import com.telrilio.fastsearchtext.view.MyAutoCompleteTextView;

public class FileMedia  extends DBFragment{

    
 	/**
 	 * This static field hides the inherited instance field of the same name, and getLoaderId reads
 	 * this one, so the id is the hash of "FileMedia".
 	 */
 	protected static int LOADER_ID = FileMedia.class.getSimpleName().hashCode();
 	private MyAutoCompleteTextView mAutocompete;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_files, container, false);
		grid = (AbsListView)rootView.findViewById(R.id.grid);
		mAutocompete = (MyAutoCompleteTextView)rootView.findViewById(R.id.filter);

		mAutocompete.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The adapter's filter calls runQuery below off the main thread, then puts the
				// returned cursor in the adapter.
				if (adapter != null) {
				     adapter.getFilter().filter(s);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			public void afterTextChanged(Editable s) {}
			
		});
		mAutocompete.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false; 
				// Only the Done action is consumed; returning false for others leaves their
				// default handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					MyUtils.hideQwuerty(getActivity(), mAutocompete);
					mAutocompete.setVisibility(View.GONE);
					handled = true;
				}
				return handled;
			}
		});
		
		MyUtils.hideQwuerty(getActivity(), mAutocompete);		
		
		initList();
		return rootView;
	}
 
	protected void initList() {
        String[] uiBindFrom = { MediaStore.Files.FileColumns.TITLE };
        int[] uiBindTo = { R.id.title };
        
		// The adapter starts with no cursor; rows appear once the loader delivers one.
		adapter = new FileCursorAdapter(getActivity(), 
				R.layout.row_files, null, uiBindFrom, uiBindTo);
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				String partialItemName = null;
				if (constraint != null) {
					partialItemName = constraint.toString();
				}
				// The wildcards added in getNames match the text anywhere in the title, so "log"
				// matches "changelog".
				return getNames(partialItemName);
			}
		});
		
		((ListView)grid).setAdapter(adapter);
		// Setting this in the reverse order would leave the filter without an adapter to use.
		grid.setTextFilterEnabled(true);
		// This registers with the activity's LoaderManager, not the fragment's. The same id on
		// every view creation replaces the loader of the previous view.
		getActivity().getLoaderManager().restartLoader(getLoaderId(), null, this);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For a cursor adapter the item is the shared cursor, already moved to the tapped
				// row.
				Cursor cursor = (Cursor)parent.getItemAtPosition(position);
				// DATA holds the file's path; a column missing from the projection would give
				// index -1 here.
				String filename = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
				String title = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE));
				MyUtils.openFile(getActivity(), filename, title);
			}
		});
	}

	private int getLoaderId(){
		return LOADER_ID;
	}
	
	Cursor getNames(String partialName) {
		String selection = MediaStore.Files.FileColumns.TITLE + " LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE + " = ?";
		String[] selArg = { "%" + partialName + "%", "text/plain"};
		ContentResolver cr = getActivity().getContentResolver();
		Cursor cur = cr.query(MediaStore.Files.getContentUri("external"), getProjection(), selection, selArg, null);
		return cur;
	}

	@Override
	protected Loader<Cursor> getCursorLoader(int id, Bundle args) {
	    String selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ?";
	    String[] selectionArgs = { "text/plain" };
	    // A bare column name sorts ascending, oldest first.
	    String sort = MediaStore.Files.FileColumns.DATE_ADDED;
		return new CursorLoader(getActivity(), MediaStore.Files.getContentUri("external"),
				getProjection(), selection, selectionArgs, sort);
	}
	
	/**
	 * Includes _ID because a cursor adapter requires that column, plus the TITLE and DATA columns
	 * used above.
	 */
	private String[] getProjection(){
		return new String[] { 
				MediaStore.Files.FileColumns.MIME_TYPE,
		        MediaStore.Files.FileColumns._ID, 
		        MediaStore.Files.FileColumns.TITLE, 
		        MediaStore.Files.FileColumns.DATA,
		        MediaStore.Files.FileColumns.DATE_ADDED,
		        MediaStore.Files.FileColumns.SIZE
		};		
	}
	
	public void  onMenuButtonPressed(){
		if  (mAutocompete.getVisibility() == View.VISIBLE) {
			MyUtils.hideQwuerty(getActivity(), mAutocompete);
			mAutocompete.setVisibility(View.GONE);
		} else {
			MyUtils.showQwuerty(getActivity(), mAutocompete);
			mAutocompete.setVisibility(View.VISIBLE);
			// Focus moves to the field so typed keys go straight into the filter.
			mAutocompete.requestFocus();
		}		
	}
}
