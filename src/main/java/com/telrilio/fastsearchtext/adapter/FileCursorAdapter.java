/*
 * Binds cursor rows to a row layout through SimpleCursorAdapter's column-to-view mapping, then
 * adds a formatted file size to the size view of each row.
 */
package com.telrilio.fastsearchtext.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telrilio.fastsearchtext.R;
import com.telrilio.fastsearchtext.utils.MyUtils;

public class FileCursorAdapter extends SimpleCursorAdapter {

	  protected LayoutInflater mInflater;
	  private int row;
	  private Context mContext;
	 
	  public FileCursorAdapter(Context context, int row, Cursor c, String[] from, int[] to) {
	    // Passing flags of 0 means the adapter registers no content observer of its own on the
	    // cursor.
	    super(context, row, c, from, to,0);
	    this.row = row;
	     mContext = context;
	     mInflater = LayoutInflater.from(context);
	  }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		TextView sizeTextView = (TextView) view.findViewById(R.id.size);
		// super.bindView has already filled the mapped views. The cursor must include a _size
		// column, and its value is formatted by MyUtils.getFileSizeString.
		long size = cursor.getLong(cursor.getColumnIndex("_size"));
	    sizeTextView.setText(MyUtils.getFileSizeString(size));
	}
	
}
