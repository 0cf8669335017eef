/*
 * Robolectric tests of scanning from the search page. chooseAndScan presses the switch item, ticks
 * the named books in the scan dialog and confirms. It returns the start intent the fragment sent
 * to MyService. The tests then run that intent through Robolectric's IntentService controller.
 * Afterwards they check what the page, the database, the notifications and the toasts show. The
 * cases are a full scan, a book with no text, and a stop in the middle of a long scan.
 */
package com.telrilio.fastsearchtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrilio.fastsearchtext.activity.MainActivity;
import com.telrilio.fastsearchtext.db.MySql;
import com.telrilio.fastsearchtext.model.FileModel;
import com.telrilio.fastsearchtext.service.MyService;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	private Application app;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Phone.setUp();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the first fragment attach before the menu is clicked.
		ShadowLooper.idleMainLooper();
	}

	/** Chooses the books of these titles in the scan dialog and confirms. */
	private Intent chooseAndScan(String... titles) {
		shadowOf(activity).clickMenuItem(R.id.menuSwitch);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView list = dialog.getListView();
		for (int row = 0; row < list.getCount(); row++) {
			// The dialog rows hold FileModels, so their titles are matched against the given
			// names.
			if (Arrays.asList(titles).contains(((FileModel) list.getItemAtPosition(row)).getTitle())) {
				// Clicking the row view the adapter builds is what toggles that book's choice.
				list.getAdapter().getView(row, null, list).performClick();
			}
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// startService is only recorded here, not run. getNextStartedService hands back that
		// intent for the test to run.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyService.ACTION_START_SCAN, started.getAction());
		return started;
	}

	private IntentServiceController<MyService> service(Intent scan) {
		// create does not handle the intent. Callers then choose handleIntent on this thread or
		// onStartCommand on a worker.
		return Robolectric.buildIntentService(MyService.class, scan).create();
	}

	@Test
	public void scanIndexesTheChosenBooks() {
		MyService service = service(chooseAndScan("garden", "travel")).handleIntent().get();
		// Delivers the broadcasts the service sent, so the fragment's receiver updates the page.
		ShadowLooper.idleMainLooper();
		// The system takes a foreground id of 0 as none.
		assertNotEquals(0, shadowOf(service).getLastForegroundNotificationId());

		// ACTION_SCAN_DONE hid the bar, but the text keeps the last progress line with its percent
		// sign.
		assertEquals(View.GONE, activity.findViewById(R.id.scanContainer).getVisibility());
		assertTrue(((TextView) activity.findViewById(R.id.scanText)).getText().toString().contains("%"));
		// Both books can now be picked in the one-book choice.
		assertEquals(2, ((Spinner) activity.findViewById(R.id.books)).getCount());
		assertTrue(MySql.getNotScanningBooks(app).isEmpty());
		shadowOf(activity).clickMenuItem(R.id.menuSwitch);
		// With every book scanned, the switch shows a message instead of the dialog.
		assertEquals(app.getString(R.string.no_books_to_scan), ShadowToast.getTextOfLatestToast());
		// The completion text is read from the first notification posted.
		Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals(app.getString(R.string.scanning_complete),
				done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void aBookWithoutTextIsNotKept() throws Exception {
		// Three empty lines give a file with no text to index. Phone.setUp runs again after the
		// file is written, before the dialog lists the books.
		FileUtils.writeLines(new File(Environment.getExternalStorageDirectory(), "blank.txt"),
				Collections.nCopies(3, ""));
		Phone.setUp();
		service(chooseAndScan("blank")).handleIntent();
		ShadowLooper.idleMainLooper();
		// The message is the no-text string followed directly by the title.
		assertEquals(app.getString(R.string.no_text_in_book) + "blank", ShadowToast.getTextOfLatestToast());
		assertTrue(MySql.getScanningBookList(app).isEmpty());
	}

	@Test
	public void stopEndsARunningScanAndTheSwitchWaitsForIt() throws Exception {
		FileUtils.writeLines(new File(Environment.getExternalStorageDirectory(), "long.txt"),
				Collections.nCopies(20000, "a line of the long book"));
		Phone.setUp();
		Intent scan = chooseAndScan("long");
		MyService service = service(scan).get();
		// As the system does, the service handles the intent on its own worker thread.
		service.onStartCommand(scan, 0, 1);
		// The bar showing means the first progress broadcast has reached the page.
		Phone.waitFor(() -> activity.findViewById(R.id.scanContainer).isShown());

		shadowOf(activity).clickMenuItem(R.id.menuSwitch);
		// While a scan runs, the switch asks the user to wait instead of opening the dialog.
		assertEquals(app.getString(R.string.please_wait_while_scaning_files), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.stop).performClick();
		// The stop button calls MyService.stopScan, and the test waits until the service has
		// stopped itself.
		Phone.waitFor(() -> shadowOf(service).isStoppedBySelf());
		ShadowLooper.idleMainLooper();

		assertFalse(MyService.isScanning());
		assertEquals(View.GONE, activity.findViewById(R.id.scanContainer).getVisibility());
		assertEquals(app.getString(R.string.stop_scan), ShadowToast.getTextOfLatestToast());
		// A stopped scan leaves no book in the scanned list.
		assertTrue(MySql.getScanningBookList(app).isEmpty());
	}
}
