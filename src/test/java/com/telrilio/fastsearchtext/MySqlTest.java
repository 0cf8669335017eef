/*
 * Robolectric tests of MySql's book operations, run against Phone's media store provider and the
 * sample files. They cover opening a book whose stored path has moved, renaming with and without
 * moving the file, and removing a file together with its row. They also check that the lists and
 * lookups close their cursors, and that a row inserted into MyProvider can be read back. setUp
 * takes the first listed book as garden, so the tests depend on that list order. The Kept
 * providers subclass both content providers to record every cursor they return.
 */
package com.telrilio.fastsearchtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.telrilio.fastsearchtext.db.MyProvider;
import com.telrilio.fastsearchtext.db.MySql;
import com.telrilio.fastsearchtext.model.FileModel;
import com.telrilio.fastsearchtext.utils.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MySqlTest {
	private Application app;
	private File dir;
	private FileModel garden;
	/** The cursors that the media store and the app's provider hand out. */
	private static final List<Cursor> cursors = new ArrayList<Cursor>();

	/**
	 * Static because Robolectric creates the provider instances itself, so their cursors can only
	 * be reached through shared state. The test that reads the list clears it first.
	 */
	private static Cursor kept(Cursor c) {
		cursors.add(c);
		return c;
	}

	public static class KeptMedia extends MediaStoreProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return kept(super.query(uri, projection, selection, args, order));
		}
	}

	public static class KeptBooks extends MyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return kept(super.query(uri, projection, selection, args, order));
		}
	}

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		app = RuntimeEnvironment.getApplication();
		dir = Environment.getExternalStorageDirectory();
		garden = MySql.getBookList(app).get(0);
		assertEquals("garden", garden.getTitle());
	}

	@Test
	public void openFallsBackToThePathOfTheTitleOrSaysTheBookIsMissing() {
		// The stored path does not exist, so openFile looks the book up by its title. For garden,
		// it starts the viewer with garden's real path.
		MyUtils.openFile(app, "/sdcard/moved.txt", "garden");
		assertEquals(garden.getData(), shadowOf(app).getNextStartedActivity().getStringExtra("fileName"));
		MyUtils.openFile(app, "/sdcard/moved.txt", "moved");
		// An unknown title leaves nothing to open, so no activity starts and the not-found message
		// is shown.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.msg_book_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void renameMovesTheFileAndChangesItsRow() {
		// The true flag renames the file itself. The old path must be gone, and the new title must
		// resolve to notes.txt in the same folder.
		assertTrue(MySql.renameMedia(app, garden.getId(), "Garden notes", "notes", garden.getData(), true));
		assertFalse(new File(garden.getData()).exists());
		assertEquals(new File(dir, "notes.txt").getAbsolutePath(), MySql.getBookPath(app, "Garden notes"));
	}

	@Test
	public void renameOntoATakenNameKeepsTheOtherFile() {
		// travel.txt is already taken, so the file is saved as travel_ plus digits, and the
		// existing travel.txt stays.
		assertTrue(MySql.renameMedia(app, garden.getId(), "travel2", "travel", garden.getData(), true));
		String path = MySql.getBookPath(app, "travel2");
		assertTrue(path.matches(".*/travel_\\d+\\.txt") && new File(path).exists());
		assertTrue(new File(dir, "travel.txt").exists());
	}

	@Test
	public void renameOfTheTitleAloneKeepsTheFileName() {
		// With a null file name and false, only the title changes and the path stays the same.
		assertTrue(MySql.renameMedia(app, garden.getId(), "Roses", null, garden.getData(), false));
		assertEquals(garden.getData(), MySql.getBookPath(app, "Roses"));
	}

	@Test
	public void removeDeletesTheFileAndItsRowButKeepsTheRowOfAMissingFile() {
		assertTrue(MySql.removeMedia(app, garden.getId(), garden.getData()));
		assertFalse(new File(garden.getData()).exists());
		assertEquals(1, MySql.getBookList(app).size());

		FileModel travel = MySql.getBookList(app).get(0);
		new File(travel.getData()).delete();
		// When the file is already gone, removeMedia returns false and keeps the row, so the list
		// still holds one book.
		assertFalse(MySql.removeMedia(app, travel.getId(), travel.getData()));
		assertEquals(1, MySql.getBookList(app).size());
	}

	@Test
	public void listsAndLookupsCloseTheirCursors() {
		cursors.clear();
		// Re-registers both authorities with the recording subclasses, so every cursor opened by
		// the calls below ends up in cursors.
		Robolectric.setupContentProvider(KeptMedia.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(KeptBooks.class, MyProvider.AUTHORITY);
		MySql.addScanningBook(app, garden);
		assertEquals("travel", MySql.getNotScanningBooks(app).get(0).getTitle());
		assertEquals(garden.getData(), MySql.getBookPath(app, "garden"));
		assertNull(MySql.getBookPath(app, "moved"));
		// Between them, the four calls above open four cursors. Each must be closed on return,
		// whether or not a row was found.
		assertEquals(4, cursors.size());
		for (Cursor c : cursors) {
			assertTrue(c.isClosed());
		}
	}

	@Test
	public void theUriOfAnInsertedRowReadsThatRow() {
		ContentValues values = new ContentValues();
		values.put("name", "roses");
		// insert returns a row URI, and querying that URI must give back just that row.
		Uri row = app.getContentResolver().insert(MyProvider.SEARCH_URI, values);
		Cursor c = app.getContentResolver().query(row, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("roses", c.getString(c.getColumnIndex("name")));
		c.close();
	}
}
