/*
 * Hosts the app's main screen: on creation it reads the book-reader preference, shows a
 * SearchFragment and calls showAds. The options menu swaps the hosted fragment between
 * SearchFragment and FileMedia. isSearchMenu records which page is current so that
 * onPrepareOptionsMenu can highlight the right icons. Back must be pressed twice within three
 * seconds to leave.
 */
package com.telrilio.fastsearchtext.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.telrilio.fastsearchtext.R;
import com.telrilio.fastsearchtext.fragment.BaseFragment;
import com.telrilio.fastsearchtext.fragment.FileMedia;
import com.telrilio.fastsearchtext.fragment.SearchFragment;
import com.telrilio.fastsearchtext.service.MyService;
import com.telrilio.fastsearchtext.settings.SettingsActivity;
import com.telrilio.fastsearchtext.utils.MyUtils;

import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity {

	/**
	 * True while the search page is current; onPrepareOptionsMenu reads it to choose the blue or
	 * the plain icons.
	 */
	private boolean isSearchMenu = true;
	/**
	 * The first Back press clears this and a delayed task sets it again, so only a second press
	 * inside that window exits.
	 */
	private boolean isExitFirst = true;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_main);

		// Defaults to true when the "main_book_reader" preference was never saved.
		isOpenBookBuildInReader = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("main_book_reader", true);
		changePage(new SearchFragment());

		showAds();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are addressed by position, so this depends on the item order in main_menu.
		if (isSearchMenu) {
			menu.getItem(2).setIcon(R.drawable.ic_search_blue);
			menu.getItem(1).setIcon(R.drawable.ic_file);
			menu.getItem(0).setIcon(R.drawable.ic_scan);
		} else {
			menu.getItem(2).setIcon(R.drawable.ic_search);
			menu.getItem(1).setIcon(R.drawable.ic_file_blue);
			menu.getItem(0).setIcon(R.drawable.ic_filter);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Reset first; it ends true only for the search item and for a switch handled by
		// SearchFragment.
		isSearchMenu = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menuSearch:
			isSearchMenu = true;
			invalidateOptionsMenu();
			changePage(new SearchFragment());
			break;
		case R.id.menuBooks:
			invalidateOptionsMenu();
			changePage(new FileMedia());
			break;
		case R.id.menuSwitch:
			BaseFragment baseFrag = (BaseFragment) getFragmentManager()
					.findFragmentById(R.id.main);
			if (baseFrag instanceof SearchFragment) {
				// While MyService reports a scan, the switch is refused and only a message is
				// shown.
				if (MyService.isScanning()) {
					MyUtils.showShortMsg(this, R.string.please_wait_while_scaning_files);
					break;
				}
				((SearchFragment) baseFrag).onMenuButtonPressed();
				isSearchMenu = true;
				break;
			} else if (baseFrag instanceof FileMedia) {
				((FileMedia) baseFrag).onMenuButtonPressed();
				isSearchMenu = false;
				break;
			}

			break;
		case R.id.menuSettings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		if (isExitFirst) {
			isExitFirst = false;
			Toast.makeText(MainActivity.this, R.string.press_again_to_exit, Toast.LENGTH_SHORT)
					.show();
			// After three seconds the flag returns to true, so a later press starts over with the
			// toast.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					isExitFirst = true;
				}
			}, TimeUnit.SECONDS.toMillis(3));
		} else {
			// Drops the pending reset before the activity goes back.
			mHandler.removeCallbacksAndMessages(null);
			super.onBackPressed();
		}
	};
}
