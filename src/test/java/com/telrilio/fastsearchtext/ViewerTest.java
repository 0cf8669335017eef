/*
 * Opens garden.txt in ViewerActivity before each test and waits for loading to end, then checks
 * line numbering and its menu toggle, the handling of a missing file, and what the share menu
 * sends. The share helper unwraps the chooser and returns the shared text, so the share test
 * compares that text against the whole file and against clipboard contents.
 */
package com.telrilio.fastsearchtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.telrilio.fastsearchtext.activity.ViewerActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowClipboardManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	private File book;
	private ActivityController<ViewerActivity> controller;
	private ViewerActivity viewer;
	private TextView content;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		book = new File(Environment.getExternalStorageDirectory(), "garden.txt");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
				.putExtra("fileName", book.getPath()).putExtra("title", "garden");
		controller = Robolectric.buildActivity(ViewerActivity.class, open).setup();
		viewer = controller.get();
		content = (TextView) viewer.findViewById(R.id.content);
		// The file is loaded in the background; the progress view turning GONE marks the content
		// as ready.
		Phone.waitFor(() -> viewer.findViewById(R.id.progress).getVisibility() == View.GONE);
	}

	@Test
	public void showsTheFileWithLineNumbersThatTheMenuToggles() throws Exception {
		assertEquals("garden", viewer.getActionBar().getTitle());
		assertTrue(content.getText().toString().startsWith("1.\t\tThe quick brown fox jumps"));
		assertTrue(content.getText().toString().contains("\n5.\t\tThe world was quiet"));
		// The first click drops the numbers and the second brings them back; each change is drawn
		// later, hence the polling.
		shadowOf(viewer).clickMenuItem(R.id.menuNumber);
		Phone.waitFor(() -> content.getText().toString().startsWith("The quick brown fox"));
		shadowOf(viewer).clickMenuItem(R.id.menuNumber);
		Phone.waitFor(() -> content.getText().toString().startsWith("1.\t\tThe quick"));
		controller.destroy();
		// Reads Robolectric's static clipboard listener list by field name; it must be empty after
		// destroy, so the viewer leaves no listener registered.
		Collection<?> listeners = ReflectionHelpers.getStaticField(ShadowClipboardManager.class, "listeners");
		assertTrue(listeners.isEmpty());
	}

	@Test
	public void aMissingFileSaysSoAndCloses() {
		ViewerActivity missing = Robolectric.buildActivity(ViewerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
						.putExtra("fileName", "/sdcard/gone.txt")).create().get();
		assertTrue(missing.isFinishing());
		// The toast is the cannot_find_file string, a newline, then the path.
		assertTrue(ShadowToast.showedToast(missing.getString(R.string.cannot_find_file) + "\n/sdcard/gone.txt"));
	}

	private String share() {
		shadowOf(viewer).clickMenuItem(R.id.menuShare);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The real ACTION_SEND intent sits inside the chooser under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsTheCopiedTextOnceThenTheWholeFile() throws Exception {
		String whole = FileUtils.readFileToString(book, "UTF-8");
		// With nothing copied yet, share sends the whole file.
		assertEquals(whole, share());
		ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("", "roses grew"));
		assertEquals("roses grew", share());
		// The third share sends the whole file again, so the copied text is sent only once.
		assertEquals(whole, share());
		clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse("https://files.example/")));
		// A clip holding a URI rather than text is ignored and the whole file is shared.
		assertEquals(whole, share());
	}
}
