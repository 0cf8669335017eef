package com.telrilio.fastsearchtext.fragment;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

public abstract class DBFragment extends BaseFragment implements
LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Hides the inherited TAG; both take the same runtime class name.
	 */
	protected final String TAG = getClass().getSimpleName();
	protected AbsListView grid;
	protected CursorAdapter adapter;
	protected Cursor currentCursor;
    protected Class<?> clz = getClass();
    /**
     * Each subclass gets an id from its own simple name's hash, so two loaders share an id only if
     * the hashes collide.
     */
    protected int LOADER_ID = clz.getSimpleName().hashCode();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
      	setRetainInstance(false);
    }

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return getCursorLoader(id, args);
    }

	/**
	 * A null cursor leaves the current list as it is. The loader closes its own old cursor; one
	 * that the filter gave the adapter is closed here.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (adapter != null && cursor != null) {
			Cursor old = adapter.swapCursor(cursor);
			if (old != null && old != currentCursor) {
				old.close();
			}
			currentCursor = cursor;
		}
	}

    /**
     * Detach the cursor the loader is about to close, so the list never reads a closed cursor.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null){
             adapter.swapCursor(null);
        }
    }
    
	protected abstract Loader<Cursor> getCursorLoader(int id, Bundle args);
}
