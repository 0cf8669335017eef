/*
 * Robolectric tests of searching. setUp indexes both sample books before MainActivity starts.
 * search fills the search page as a user would, clicks search and builds SearchActivity from the
 * intent the page started. It then waits until that activity either finishes, which is how a miss
 * or a bad query ends, or hides its progress container. hits flattens the groups into sorted
 * "book:line,line" strings, so the checks do not depend on group order. The tests cover each query
 * type, one-book search, an empty query, a miss, the bold hit in the viewer, markup kept as text
 * and collapsing the groups.
 */
package com.telrilio.fastsearchtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrilio.fastsearchtext.activity.MainActivity;
import com.telrilio.fastsearchtext.activity.SearchActivity;
import com.telrilio.fastsearchtext.activity.ViewerActivity;
import com.telrilio.fastsearchtext.adapter.ExpListAdapter;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private Application app;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		app = RuntimeEnvironment.getApplication();
		// Indexing first lets the page's book choice list both books when it first resumes.
		Phone.scanAllBooks();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		ShadowLooper.idleMainLooper();
	}

	/** Searches from the search page as a user would, in one book when book is given. */
	private SearchActivity search(int type, String query, String book) throws Exception {
		((TextView) main.findViewById(R.id.query)).setText(query);
		((Spinner) main.findViewById(R.id.type)).setSelection(type);
		((CheckBox) main.findViewById(R.id.onlyBook)).setChecked(book != null);
		Spinner books = (Spinner) main.findViewById(R.id.books);
		// A book's spinner position is its index in the list, taken here as garden then travel.
		// With no book the checkbox is off, so position 0 is not used.
		books.setSelection(book == null ? 0 : Arrays.asList("garden", "travel").indexOf(book));
		main.findViewById(R.id.search).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// A search that finds nothing, or fails, finishes the activity instead of showing a list,
		// so either outcome ends the wait.
		Phone.waitFor(() -> search.isFinishing()
				|| search.findViewById(R.id.progressContainer).getVisibility() == View.GONE);
		ShadowLooper.idleMainLooper();
		return search;
	}

	/** The hits shown, a "book:line,line" for each book, in the order of the book's list. */
	private List<String> hits(int type, String query, String book) throws Exception {
		SearchActivity search = search(type, query, book);
		List<String> hits = new ArrayList<String>();
		// A finished search has no list to read, so it counts as no hits.
		if (search.isFinishing()) {
			return hits;
		}
		ExpListAdapter adapter = (ExpListAdapter) ((ExpandableListView) search.findViewById(R.id.list))
				.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			StringBuilder lines = new StringBuilder();
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				lines.append(c == 0 ? ":" : ",").append(adapter.getChild(g, c).getPage());
			}
			hits.add(adapter.getGroup(g).getName() + lines);
		}
		// Natural string order makes the result the same whatever group order the adapter uses.
		hits.sort(null);
		return hits;
	}

	@Test
	public void searchShowsTheLinesByBookAndThenSuggestsTheQuery() throws Exception {
		assertEquals(Arrays.asList("garden:1,4,6", "travel:2"), hits(0, "fox", null));
		// Repeating the query must still leave a single suggestion, which is checked below.
		hits(0, "fox", null);
		// Pausing and resuming makes the search page reload its suggestions from the saved
		// queries.
		controller.pause().resume();
		AutoCompleteTextView query = (AutoCompleteTextView) main.findViewById(R.id.query);
		assertEquals(1, query.getAdapter().getCount());
		assertEquals("fox", query.getAdapter().getItem(0));
	}

	@Test
	public void eachQueryTypeFindsItsLines() throws Exception {
		// Type positions follow the type spinner. Under type 1 word order matters: "quick brown"
		// finds lines that "brown quick" does not.
		assertEquals(Arrays.asList("garden:1", "travel:2"), hits(1, "quick brown", null));
		assertEquals(Arrays.asList(), hits(1, "brown quick", null));
		assertEquals(Arrays.asList("garden:2"), hits(2, "roses", null));
		assertEquals(Arrays.asList("travel:3"), hits(3, "wand*", null));
		assertEquals(Arrays.asList("garden:5", "travel:3"), hits(4, "wrold", null));
		// An unbalanced parenthesis ends the search activity instead of showing results.
		assertTrue(search(0, "(fox", null).isFinishing());
	}

	@Test
	public void oneBookSearchKeepsToThatBook() throws Exception {
		// fox is in both books, but with travel chosen only travel's line is shown.
		assertEquals(Arrays.asList("travel:2"), hits(0, "fox", "travel"));
	}

	@Test
	public void aMissSaysNothingWasFound() throws Exception {
		assertTrue(search(0, "zebra", null).isFinishing());
		assertEquals(app.getString(R.string.nothing_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmptyQueryIsRefused() {
		((TextView) main.findViewById(R.id.query)).setText("  ");
		main.findViewById(R.id.search).performClick();
		// A query of spaces starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(app.getString(R.string.empty_query), ShadowToast.getTextOfLatestToast());
	}

	/** Taps the first hit and gives the text that the viewer shows in bold. */
	private String boldInTheViewer(SearchActivity search) throws Exception {
		ExpandableListView list = (ExpandableListView) search.findViewById(R.id.list);
		// The first group is already expanded when the results show.
		assertTrue(list.isGroupExpanded(0));
		// Flat position 1 is the first child of the expanded first group, which sits at position
		// 0.
		list.performItemClick(null, 1, 0);
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class,
				shadowOf(search).getNextStartedActivity()).setup().get();
		TextView content = (TextView) viewer.findViewById(R.id.content);
		Phone.waitFor(() -> content.length() > 0);
		Spanned text = (Spanned) content.getText();
		// The first bold span is taken as the highlighted hit.
		StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, bold.getStyle());
		return text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString();
	}

	@Test
	public void tappingAHitOpensTheViewerWithTheHitInBold() throws Exception {
		// The bold range covers the whole line holding the match, not just the word.
		assertEquals("A garden of roses grew behind the old house.", boldInTheViewer(search(0, "roses", null)));
	}

	@Test
	public void markupInABookShowsAsText() throws Exception {
		// A line with tags and an ampersand must appear literally, both in the hit list and in the
		// viewer, rather than being rendered.
		String line = "Write <b>bold</b> & <i>see</i>.";
		FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), "tags.txt"), line, "UTF-8");
		// The new file is added and every book is indexed again, so a fresh MainActivity lists it
		// too.
		Phone.setUp();
		Phone.scanAllBooks();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SearchActivity search = search(0, "bold", null);
		ExpandableListView list = (ExpandableListView) search.findViewById(R.id.list);
		// Builds the hit row for group 0, child 0 directly from the adapter.
		View hit = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		assertEquals(line, ((TextView) hit.findViewById(R.id.textChild)).getText().toString());
		assertEquals(line, boldInTheViewer(search));
	}

	@Test
	public void collapseAllFoldsTheGroups() throws Exception {
		SearchActivity search = search(0, "fox", null);
		ExpandableListView list = (ExpandableListView) search.findViewById(R.id.list);
		list.expandGroup(0);
		list.expandGroup(1);
		// Both groups are expanded first, so the menu item has something to fold.
		shadowOf(search).clickMenuItem(R.id.menuCollapseAll);
		assertTrue(!list.isGroupExpanded(0) && !list.isGroupExpanded(1));
	}
}
