/*
 * Exercises the settings screen by tapping its preference rows and checking what each tap changes:
 * how files and searches are opened, what a rescan clears and restarts, and the My Apps list
 * fetched through FileHost. Each test gets a fresh SettingsActivity built after Phone.setUp, and
 * each tap drains the main looper so that posted work finishes before the assertions. Robolectric
 * queues started intents, and each getNextStartedActivity takes the oldest one, so every assertion
 * reads the intent of the call just before it.
 */
package com.telrilio.fastsearchtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrilio.fastsearchtext.activity.MainActivity;
import com.telrilio.fastsearchtext.activity.MyAppActivity;
import com.telrilio.fastsearchtext.activity.ViewerActivity;
import com.telrilio.fastsearchtext.db.MySql;
import com.telrilio.fastsearchtext.settings.SettingsActivity;
import com.telrilio.fastsearchtext.utils.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.FileHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	private SettingsActivity settings;
	/**
	 * Path of garden.txt in external storage; the viewer check below expects its text to begin
	 * with "The quick brown fox".
	 */
	private String garden;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		app = RuntimeEnvironment.getApplication();
		garden = new File(Environment.getExternalStorageDirectory(), "garden.txt").getPath();
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Runs whatever the activity posted while starting up, so that no test sees a half-built
		// screen.
		ShadowLooper.idleMainLooper();
	}

	/** Taps the settings row of this key. */
	private void tap(String key) {
		// Every row is checked and every row whose key matches is clicked, not only the first; an
		// unknown key clicks nothing and does not fail.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Each list item is cast to Preference, so a row holding any other item would throw
			// ClassCastException.
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				// A fresh row view from the adapter serves as the clicked view, and the position
				// doubles as the row id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		// Drains the work the click posted, so callers can assert right after tap returns.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void eachSwitchChangesTheViewerAndTheOpenPathsAtOnce() throws Exception {
		Phone.installTextReader();
		MyUtils.openFile(settings, garden, "garden");
		// Before any switch is tapped, both a plain open and a search open start ViewerActivity.
		assertEquals(ViewerActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		MyUtils.openFileSearch(settings, "garden", garden, "2", "roses", "roses");
		assertEquals(ViewerActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		tap("lines");
		tap("main_book_reader");
		tap("main_book_reader_section");

		// After the three taps, both kinds of open start an ACTION_VIEW intent instead of the
		// viewer.
		MyUtils.openFile(settings, garden, "garden");
		assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
		MyUtils.openFileSearch(settings, "garden", garden, "2", "roses", "roses");
		assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class,
				new Intent(app, ViewerActivity.class).putExtra("fileName", garden)).setup().get();
		TextView content = (TextView) viewer.findViewById(R.id.content);
		// The viewer loads its text off the click, so the test polls until the content view is no
		// longer empty.
		Phone.waitFor(() -> content.length() > 0);
		assertTrue(content.getText().toString().startsWith("The quick brown fox"));
	}

	@Test
	public void rescanForgetsTheScannedBooksAndRestartsAtTheMainScreen() {
		Phone.scanAllBooks();
		// Two books are recorded after Phone.scanAllBooks, so the emptiness checks below show that
		// the rescan removed them.
		assertEquals(2, MySql.getScanningBookList(app).size());

		tap("rescan");

		assertTrue(MySql.getScanningBookList(app).isEmpty());
		// The private "index" directory must exist but be empty after the rescan.
		assertEquals(0, app.getDir("index", Context.MODE_PRIVATE).list().length);
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// Tests only the CLEAR_TOP bit, so other flags on the restart intent do not break the
		// check.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	private MyAppActivity openMyApps() throws Exception {
		tap("my_apps");
		// The activity is built from the very intent the tap started, so its extras match what
		// settings sent.
		MyAppActivity apps = Robolectric.buildActivity(MyAppActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		// Polls until the progress view is GONE before the list is read.
		Phone.waitFor(() -> apps.findViewById(R.id.progress).getVisibility() == View.GONE);
		return apps;
	}

	@Test
	public void myAppsListsTheAppsWithTheirLinks() throws Exception {
		MyAppActivity apps = openMyApps();
		ExpandableListView list = (ExpandableListView) apps.findViewById(R.id.list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		View group = adapter.getGroupView(0, false, null, list);
		assertEquals("Quick Notes", ((TextView) group.findViewById(R.id.textGroup)).getText().toString());

		// Child 0 of group 0 shows the first app's description and both of its link views.
		View child = adapter.getChildView(0, 0, true, null, list);
		assertEquals("Write notes and find them again.", ((TextView) child.findViewById(R.id.desc)).getText().toString());
		assertEquals(View.VISIBLE, child.findViewById(R.id.dropboxLink).getVisibility());
		child.findViewById(R.id.gpLink).performClick();
		// Clicking the store link starts an intent whose data is that app's store page address.
		assertEquals("https://store.example/apps/quick-notes",
				shadowOf(apps).getNextStartedActivity().getData().toString());

		// Passing the previous child as the recycled view checks that the second app's row sets
		// its own link visibility rather than keeping the first app's.
		child = adapter.getChildView(1, 0, true, child, list);
		assertEquals(View.VISIBLE, child.findViewById(R.id.gpLink).getVisibility());
		assertEquals(View.GONE, child.findViewById(R.id.dropboxLink).getVisibility());
	}

	@Test
	@Config(qualifiers = "ru-rRU")
	public void inRussiaMyAppsListsTheRussianList() throws Exception {
		// With ru-rRU qualifiers the first group title comes back in Russian.
		ExpandableListView list = (ExpandableListView) openMyApps().findViewById(R.id.list);
		View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		assertEquals("Быстрые заметки", ((TextView) group.findViewById(R.id.textGroup)).getText().toString());
	}

	@Test
	public void aFailedFetchSaysErrorAndCloses() throws Exception {
		// FileHost throws IOException on every connection while reachable is false, so the app
		// list fetch fails.
		FileHost.reachable = false;
		MyAppActivity apps = openMyApps();
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertTrue(apps.isFinishing());
	}
}
