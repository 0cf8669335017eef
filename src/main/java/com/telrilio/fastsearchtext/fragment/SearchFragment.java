/*
 * Runs the main search page. When the view is built, it restores the query options from global
 * preferences. While resumed, it listens on MyService's BROADCAST_MAIN broadcast to show scan
 * progress and to refresh the book choice, and on pause it saves the options again. A search puts
 * the trimmed query, the type position, the parsed maximum and an optional book title into
 * SearchParameters, then starts SearchActivity. onMenuButtonPressed offers the books MySql reports
 * as not yet scanned and sends the chosen ones to MyService with ACTION_START_SCAN. The receiver
 * writes to views, so it is registered in onResume and unregistered in onPause.
 */
package com.telrilio.fastsearchtext.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrilio.fastsearchtext.R;
import com.telrilio.fastsearchtext.activity.SearchActivity;
import com.telrilio.fastsearchtext.adapter.MultichoiseBookAdapter;
import com.telrilio.fastsearchtext.db.MyProvider;
import com.telrilio.fastsearchtext.db.MySql;
import com.telrilio.fastsearchtext.model.Constant;
import com.telrilio.fastsearchtext.model.FileModel;
import com.telrilio.fastsearchtext.model.SearchParameters;
import com.telrilio.fastsearchtext.service.MyService;
import com.telrilio.fastsearchtext.utils.MyUtils;
import com.telrilio.fastsearchtext.view.MyAutoCompleteTextView;

import java.util.ArrayList;

/**
 * The main page: scans the chosen books into the index through MyService, shows the scan's
 * progress, and starts SearchActivity with the query and its options.
 */
public class SearchFragment extends BaseFragment implements View.OnClickListener {
	private View mScanContainer;
	private TextView mScanText;
	private ProgressBar mScanProgress;
	private MyAutoCompleteTextView mQuery;
	private Spinner mType;
	private Spinner mMaxResult;
	private CheckBox mOnlyBook;
	private Spinner mBooks;
	/**
	 * Titles in the order MySql returns the scanned books. The same list backs the book spinner
	 * and is handed to SearchActivity. initBooks replaces it rather than changing it in place.
	 */
	private ArrayList<String> mBookTitles;

	/**
	 * All three cases arrive on the one BROADCAST_MAIN filter, so they are told apart by the
	 * EXTRA_ACTION extra, not by the intent's own action. An unknown or missing action does
	 * nothing.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra(Constant.EXTRA_ACTION);
			if (MyService.ACTION_SCAN_ITEM_IN_PROGRESS.equals(action)) {
				// A missing percent reads as 0. No separator is added between the name and the
				// percent, so with name "garden" and 40 the text starts "garden40%  " and then
				// gives the books-left count.
				int percent = intent.getIntExtra(Constant.EXTRA_PERCENT, 0);
				mScanContainer.setVisibility(View.VISIBLE);
				mScanText.setText(intent.getStringExtra(Constant.EXTRA_NAME) + percent + "%  "
						+ getString(R.string.books_left, intent.getIntExtra(Constant.EXTRA_SIZE, 0)));
				mScanProgress.setProgress(percent);
			} else if (MyService.ACTION_SCAN_DONE.equals(action)) {
				mScanContainer.setVisibility(View.GONE);
				// Reloads the book choice so the books just indexed can be picked for a one-book
				// search.
				initBooks();
			} else if (MyService.ACTION_SCAN_ABORT.equals(action)) {
				mScanContainer.setVisibility(View.GONE);
				String message = intent.getStringExtra(Constant.EXTRA_PARAM);
				// An abort with no message, or an empty one, only hides the bar.
				if (!TextUtils.isEmpty(message)) {
					MyUtils.showShortMsg(context, message);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search, container, false);
		mScanContainer = rootView.findViewById(R.id.scanContainer);
		mScanText = (TextView) rootView.findViewById(R.id.scanText);
		mScanProgress = (ProgressBar) rootView.findViewById(R.id.scanProgress);
		mQuery = (MyAutoCompleteTextView) rootView.findViewById(R.id.query);
		mType = (Spinner) rootView.findViewById(R.id.type);
		mMaxResult = (Spinner) rootView.findViewById(R.id.maxResult);
		mOnlyBook = (CheckBox) rootView.findViewById(R.id.onlyBook);
		mBooks = (Spinner) rootView.findViewById(R.id.books);
		rootView.findViewById(R.id.stop).setOnClickListener(this);
		rootView.findViewById(R.id.search).setOnClickListener(this);

		// Defaults are the first query type, the third maximum-result entry (position 2) and
		// searching all books. The keys are the same ones onPause writes.
		mType.setSelection(MyUtils.getGlobalPrefInt(getActivity(), Constant.SPINNER_POSITION_TYPE, 0));
		mMaxResult.setSelection(MyUtils.getGlobalPrefInt(getActivity(), Constant.SPINNER_MAX_RESULT, 2));
		mOnlyBook.setChecked(MyUtils.getGlobalPrefBoolean(getActivity(), Constant.CHECKBOX_FILENAME, false));
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Broadcasts sent while the page is paused are not received. initBooks therefore runs on
		// every resume, which picks up books indexed in the meantime.
		getActivity().registerReceiver(mReceiver, new IntentFilter(MyService.BROADCAST_MAIN));
		initBooks();
		// Reloaded on each resume so that queries saved during the last search are suggested when
		// the user comes back.
		initSuggestions();
	}

	@Override
	public void onPause() {
		// The receiver is removed before the options are saved. Spinner positions are stored, not
		// the values they show.
		getActivity().unregisterReceiver(mReceiver);
		MyUtils.putGlobalPrefInt(getActivity(), Constant.SPINNER_POSITION_TYPE, mType.getSelectedItemPosition());
		MyUtils.putGlobalPrefInt(getActivity(), Constant.SPINNER_MAX_RESULT, mMaxResult.getSelectedItemPosition());
		MyUtils.putGlobalPrefBoolean(getActivity(), Constant.CHECKBOX_FILENAME, mOnlyBook.isChecked());
		super.onPause();
	}

	/**
	 * Fills the one-book choice with the titles of the scanned books.
	 */
	private void initBooks() {
		mBookTitles = new ArrayList<String>();
		for (FileModel book : MySql.getScanningBookList(getActivity())) {
			mBookTitles.add(book.getTitle());
		}
		mBooks.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, mBookTitles));
	}

	/**
	 * Suggests the queries that SearchActivity saved.
	 */
	private void initSuggestions() {
		ArrayList<String> queries = new ArrayList<String>();
		// Reads only the name column of the saved searches, in the provider's default order. The
		// cursor is closed once every row is read.
		Cursor c = getActivity().getContentResolver().query(MyProvider.SEARCH_URI,
				new String[] { "name" }, null, null, null);
		while (c.moveToNext()) {
			queries.add(c.getString(0));
		}
		c.close();
		mQuery.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_dropdown_item_1line, queries));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stop:
			MyService.stopScan(getActivity());
			break;
		case R.id.search:
			search();
			break;
		}
	}

	private void search() {
		// Trimming makes a query of spaces only count as empty.
		String query = mQuery.getText().toString().trim();
		if (TextUtils.isEmpty(query)) {
			MyUtils.showShortMsg(getActivity(), R.string.empty_query);
			return;
		}
		SearchParameters parameters = new SearchParameters();
		parameters.query = query;
		parameters.type = mType.getSelectedItemPosition();
		// parseInt needs every entry of the maximum-result spinner to be a plain integer string.
		parameters.maxResult = Integer.parseInt((String) mMaxResult.getSelectedItem());
		// null means all books. With the box checked and no scanned books, the spinner has no
		// selection, so this is null as well.
		parameters.filterBook = mOnlyBook.isChecked() ? (String) mBooks.getSelectedItem() : null;

		Intent i = new Intent(getActivity(), SearchActivity.class);
		i.putExtra(Constant.EXTRA_PARAM, parameters);
		// SearchActivity receives the same title list the spinner shows here.
		i.putStringArrayListExtra(Constant.EXTRA_BOOKS_LIST, mBookTitles);
		startActivity(i);
	}

	/**
	 * Lets the user choose the books that are not scanned yet and starts MyService on them.
	 */
	public void onMenuButtonPressed() {
		// Only books not yet scanned are offered. With none, a message is shown and no dialog
		// opens.
		ArrayList<FileModel> books = MySql.getNotScanningBooks(getActivity());
		if (books.isEmpty()) {
			MyUtils.showShortMsg(getActivity(), R.string.no_books_to_scan);
			return;
		}
		// Declared final so the Scan listener can read the choices made in this dialog.
		final MultichoiseBookAdapter adapter = new MultichoiseBookAdapter(getActivity(), books);
		// Item taps get a null listener at the dialog level. The chosen set is read from
		// adapter.getSelectedItems() only when Scan is pressed.
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.choose_books)
				.setAdapter(adapter, null)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.scan, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Pressing Scan with nothing chosen closes the dialog without starting the
						// service.
						if (adapter.getSelectedItems().isEmpty()) {
							return;
						}
						Intent i = new Intent(getActivity(), MyService.class);
						i.setAction(MyService.ACTION_START_SCAN);
						// Copied into a new ArrayList because the extra takes an ArrayList of
						// Parcelables. Each FileModel carries its id, title and path to the
						// service.
						i.putParcelableArrayListExtra(Constant.EXTRA_PARAM,
								new ArrayList<FileModel>(adapter.getSelectedItems()));
						getActivity().startService(i);
					}
				}).show();
	}
}
