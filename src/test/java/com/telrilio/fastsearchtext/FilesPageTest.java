/*
 * Robolectric tests of the books page, which is reached from MainActivity's menu. Each test starts
 * from Phone's sample files with the search page showing. openFilesPage opens the books page
 * through menuBooks and waits for both samples to be listed. row and position find rows by their
 * text, because the list order follows the date added. The tests cover the switch icon of each
 * page, the title filter, and tapping a file to open either the viewer or an outside app,
 * depending on the reader setting. They also cover leaving on a second back press.
 */
package com.telrilio.fastsearchtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telrilio.fastsearchtext.activity.MainActivity;
import com.telrilio.fastsearchtext.activity.ViewerActivity;
import com.telrilio.fastsearchtext.fragment.FileMedia;
import com.telrilio.fastsearchtext.fragment.SearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class FilesPageTest {
	private MainActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the posted main-thread work so the first page is in place before a test looks at
		// it.
		ShadowLooper.idleMainLooper();
	}

	private void openFilesPage() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menuBooks);
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.main) instanceof FileMedia);
		list = (ListView) activity.findViewById(R.id.grid);
		// Two is the number of sample books, garden and travel. The list fills asynchronously, so
		// waitFor keeps running looper tasks until both rows are there.
		Phone.waitFor(() -> list.getCount() == 2);
	}

	private String row(int position, int id) {
		// Builds a fresh row with no convertView, so the text read is what the adapter binds for
		// that position.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row of this title; the page lists the files by the date they were added. */
	private int position(String title) {
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(row(i, R.id.title))) {
				return i;
			}
		}
		throw new AssertionError(title);
	}

	/** The resource of the icon that each page's menu gives its first item, the switch. */
	private int switchIcon() {
		// A detached PopupMenu gives an empty Menu for the activity to fill, as the action bar
		// would.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(R.id.menuSwitch, menu.getItem(0).getItemId());
		// Robolectric's shadow reports which drawable resource the icon was built from.
		return shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId();
	}

	@Test
	public void startShowsTheSearchPage() throws Exception {
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.main) instanceof SearchFragment);
		assertTrue(activity.findViewById(R.id.query).isShown());
		// The search page's switch shows the scan icon, and the books page's switch shows the
		// filter icon.
		assertEquals(R.drawable.ic_scan, switchIcon());
		openFilesPage();
		assertEquals(R.drawable.ic_filter, switchIcon());
	}

	@Test
	public void booksMenuListsTheFilesWithTheirSizes() throws Exception {
		openFilesPage();
		// The size column is the file's byte length followed by " B".
		assertEquals(new File(Environment.getExternalStorageDirectory(), "garden.txt").length() + " B",
				row(position("garden"), R.id.size));
		// Only checks that a travel row exists; position throws if none does.
		position("travel");
	}

	@Test
	public void openingThePageAgainKeepsOneLoader() throws Exception {
		openFilesPage();
		openFilesPage();
		StringWriter dump = new StringWriter();
		activity.getLoaderManager().dump("", null, new PrintWriter(dump), null);
		// Counts the loaders in the dump by their mCallbacks entries. Opening the page a second
		// time must not add another one.
		assertEquals(1, dump.toString().split("mCallbacks=").length - 1);
	}

	@Test
	public void switchOpensTheFilterThatNarrowsByTitle() throws Exception {
		openFilesPage();
		TextView filter = (TextView) activity.findViewById(R.id.filter);
		// The filter stays hidden until the switch item is pressed.
		assertFalse(filter.isShown());
		shadowOf(activity).clickMenuItem(R.id.menuSwitch);
		assertTrue(filter.isShown());
		filter.setText("trav");
		Phone.waitFor(() -> list.getCount() == 1);
		assertEquals("travel", row(0, R.id.title));
	}

	@Test
	public void tappingAFileOpensTheViewer() throws Exception {
		openFilesPage();
		// With a null view, performItemClick still reaches the list's item click listener.
		list.performItemClick(null, position("travel"), 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("travel", started.getStringExtra("title"));
		// The viewer receives the title and the file's full path.
		assertTrue(started.getStringExtra("fileName").endsWith("/travel.txt"));
	}

	@Test
	public void tappingAFileHandsItToAnOutsideViewerWhenTheSettingSaysSo() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("main_book_reader_section", false).commit();
		openFilesPage();
		Phone.installTextReader();
		list.performItemClick(null, 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("text/plain", started.getType());
	}

	@Test
	public void backTwiceWithinThreeSecondsLeaves() {
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAfterThreeSecondsOnlyWarnsAgain() {
		activity.onBackPressed();
		// Advancing the looper three seconds lets the first press expire, so the second press
		// warns again instead of leaving.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
