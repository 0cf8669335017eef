package com.telrilio.fastsearchtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import com.telrilio.fastsearchtext.db.MySql;
import com.telrilio.fastsearchtext.model.FileModel;
import com.telrilio.fastsearchtext.utils.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MySqlTest {
	private Application app;
	private File dir;
	private FileModel garden;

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
		MyUtils.openPdf(app, "/sdcard/moved.txt", "garden");
		assertEquals(garden.getData(), shadowOf(app).getNextStartedActivity().getStringExtra("fileName"));
		MyUtils.openPdf(app, "/sdcard/moved.txt", "moved");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.msg_book_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void renameMovesTheFileAndChangesItsRow() {
		assertTrue(MySql.renameMedia(app, garden.getId(), "Garden notes", "notes", garden.getData(), true));
		assertFalse(new File(garden.getData()).exists());
		assertEquals(new File(dir, "notes.txt").getAbsolutePath(), MySql.getBookPath(app, "Garden notes"));
	}

	@Test
	public void renameOntoATakenNameKeepsTheOtherFile() {
		assertTrue(MySql.renameMedia(app, garden.getId(), "travel2", "travel", garden.getData(), true));
		String path = MySql.getBookPath(app, "travel2");
		assertTrue(path.matches(".*/travel_\\d+\\.txt") && new File(path).exists());
		assertTrue(new File(dir, "travel.txt").exists());
	}

	@Test
	public void renameOfTheTitleAloneKeepsTheFileName() {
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
		assertFalse(MySql.removeMedia(app, travel.getId(), travel.getData()));
		assertEquals(1, MySql.getBookList(app).size());
	}
}
