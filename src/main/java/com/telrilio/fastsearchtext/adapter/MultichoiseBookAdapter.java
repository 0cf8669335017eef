/*
 * Shows files as a checkable list and keeps the checked FileModel items in a set that outlives row
 * recycling. Tapping a row toggles its checkbox. Every checkbox change, whether from a tap or from
 * getView restoring state, goes through onCheckedChanged, which adds or removes the item and swaps
 * the row background. Callers read the result with getSelectedItems.
 */
package com.telrilio.fastsearchtext.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telrilio.fastsearchtext.R;
import com.telrilio.fastsearchtext.model.FileModel;

import java.util.ArrayList;
import java.util.HashSet;

public class MultichoiseBookAdapter extends ArrayAdapter<FileModel>
		implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Membership is decided by FileModel's equals and hashCode.
	 */
	private HashSet<FileModel> itemSelected = new HashSet<FileModel>();
	protected LayoutInflater mInflater;
	private int row;
	private Context mContext;

	public MultichoiseBookAdapter(final Context context,
			final ArrayList<FileModel> fileList) {
		super(context, 0, fileList);
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView =  mInflater.inflate(R.layout.row_files_multichoise, null);
		}
		
		final FileModel item = getItem(position);
		final TextView title = (TextView) convertView.findViewById(R.id.title);
		final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
		String titleStr = item.getTitle();
		title.setText(titleStr);
		item.getData();

		// The checkbox carries its row position and row view, so onCheckedChanged can reach both
		// the item and the background to change.
		checkbox.setTag(Pair.create(position, convertView));
		checkbox.setOnCheckedChangeListener(this);

		if (itemSelected.contains(item)) {
			checkbox.setChecked(true);
			convertView.setBackgroundResource(R.drawable.drop_shadow_view);
		} else {
			checkbox.setChecked(false);
			convertView.setBackgroundResource(R.drawable.selector_main_unpressed);
		}
		checkbox.setOnCheckedChangeListener(this);
		// The row's tag is its checkbox, which onClick reads in order to toggle it.
		convertView.setTag(checkbox);
		convertView.setOnClickListener(this);
		

		return convertView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		final Pair<Integer, View> val = (Pair<Integer, View>) buttonView
				.getTag();
		final Integer position = val.first;
		final View v = val.second;
		if (isChecked) {
			itemSelected.add(getItem(position));
			v.setBackgroundResource(R.drawable.drop_shadow_view);
		} else {
			itemSelected.remove(getItem(position));
			v.setBackgroundResource(R.drawable.selector_main_unpressed);
		}
	}

	public HashSet<FileModel> getSelectedItems() {
		// Returns the live set, not a copy, so changes the caller makes alter the adapter's
		// selection.
		return itemSelected;
	}

	@Override
	public void onClick(View v) {
		final CheckBox checkbox = (CheckBox) v.getTag();
		checkbox.setChecked(!checkbox.isChecked());
	}

	/**
	 * Marks the item at position as selected without touching any visible checkbox. The row shows
	 * it checked the next time getView binds it.
	 */
	public void add(int position) {
		final FileModel item = getItem(position);
		if (!itemSelected.contains(item)) {
			itemSelected.add(item);
		}
	}

	@Override
	public void clear() {
		// Only the selection is emptied; the adapter's list of files is left as it is.
		itemSelected.clear();
	}

}
