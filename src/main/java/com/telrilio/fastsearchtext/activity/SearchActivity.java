/*
 * Runs one Lucene search over the app's private index with the query settings passed in the
 * intent, off the main thread. init() starts search() on a single-thread executor and saves the
 * query only if search() returns without an exception. search() groups the hits by book name and
 * passes them to createExpandableList(), which builds the list through the Handler on the main
 * thread. Tapping a row opens the matched page through MyUtils, along with the query and the
 * highlighted line. Any failure finishes the activity, and so does an empty result.
 */
package com.telrilio.fastsearchtext.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.telrilio.fastsearchtext.R;
import com.telrilio.fastsearchtext.adapter.ExpListAdapter;
import com.telrilio.fastsearchtext.db.MySql;
import com.telrilio.fastsearchtext.model.Constant;
import com.telrilio.fastsearchtext.model.SearchGroupModel;
import com.telrilio.fastsearchtext.model.SearchItemModel;
import com.telrilio.fastsearchtext.model.SearchParameters;
import com.telrilio.fastsearchtext.utils.MyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FieldCacheTermsFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.highlight.Encoder;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Shows search results as an expandable list with one group per book and one child per matching
 * line.
 */
public class SearchActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "SearchActivity";
	
	private RelativeLayout mProgressContainer;
	private ExpandableListView mList;
	/**
	 * Opened anew in each search() call and closed again once all hits are read.
	 */
	private IndexSearcher mIndexSeracher;
	
	private File mIndexDir;
	private FSDirectory mFileDir;
	/**
	 * Kept after the search so that child clicks can pass the query on to the opened file.
	 */
	private String mQueryStr;

	/**
	 * Created in init() on the main thread, so every Runnable posted to it runs on the UI thread.
	 */
	private Handler mHandler;
	/**
	 * Runs at most one task at a time, keeping the search off the UI thread.
	 */
	private ExecutorService mExecutor;
	
	/**
	 * Book names used to filter the search when the parameters name no single book.
	 */
	private ArrayList<String> mBookList;
	private SearchParameters mSearchParameters;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_search, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuCollapseAll:
			collapseAllGroups();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * getCount() counts visible rows, which include groups and expanded children, so the loop
	 * covers at least every group index.
	 */
	private void collapseAllGroups(){
		int size = mList.getCount();
		for (int i = 0; i < size; i++) {
			mList.collapseGroup(i);
		}		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		showAds();
		init();
	}
	
	@Override
	protected void onDestroy() {
		// shutdown() stops new tasks from starting but does not interrupt a search that is already
		// running.
		mExecutor.shutdown();
		super.onDestroy();
	}

	private void init() {
		// The private directory the Lucene index is read from, created by getDir if it is missing.
		mIndexDir = getDir("index", MODE_PRIVATE);
		
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		
		// A single worker keeps searches in order, with no more than one running at once.
		mExecutor = Executors.newSingleThreadExecutor();
		mHandler = new Handler();
		Intent i = getIntent();
		mBookList = i.getStringArrayListExtra(Constant.EXTRA_BOOKS_LIST);
		mSearchParameters = (SearchParameters) i.getSerializableExtra(Constant.EXTRA_PARAM);

		mProgressContainer = (RelativeLayout) findViewById(R.id.progressContainer);
		mList = (ExpandableListView) findViewById(R.id.list);
		mList.setGroupIndicator(null);
		mProgressContainer.setOnClickListener(this);
		// The overlay stays visible until createExpandableList hides it on the UI thread.
		mProgressContainer.setVisibility(View.VISIBLE);

		// The query is saved only after search() returns normally; any exception, including an
		// unknown type, ends the activity.
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					search();
					MySql.saveSearchQuery(SearchActivity.this, mSearchParameters.query);				
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		});
	}

	/**
	 * Builds the Lucene query for the chosen type, limits it to the chosen books, and highlights
	 * the best fragment of each hit. The hits are then bucketed by book.
	 */
	public void search() throws Exception {
		mQueryStr = mSearchParameters.query;
		String filterBook = mSearchParameters.filterBook;
		int type = mSearchParameters.type;
		int maxResult = mSearchParameters.maxResult;
		
		Log.i("mSearchParameters", mSearchParameters.toString());
		
		// Zero counts as unset, so a search with maxResult 0 returns up to 100 hits.
		if (maxResult == 0)
			maxResult = 100;

		ArrayList<SearchGroupModel> group = new ArrayList<SearchGroupModel>();
		// Keyed by book name. Because it is a HashMap, the group order does not follow hit rank.
		HashMap<String, SearchGroupModel> map = new HashMap<String, SearchGroupModel>();
		
		mFileDir = FSDirectory.open(mIndexDir);
		mIndexSeracher = new IndexSearcher(mFileDir);

		// Also used by the highlighter to tokenize each hit's contents.
		Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);

		Query query;

		switch (type) {
		case 0: // standard query
			QueryParser parser = new QueryParser(Version.LUCENE_30,
					"contents", analyzer);
			query = parser.parse(mQueryStr);
			break;
		case 1: // phrase query
			PhraseQuery queryPhrase = new PhraseQuery();

			// The words skip any analyzer, so they must match the indexed terms exactly. For
			// example, "hello world" requires the term hello to be directly followed by world.
			String[] words = mQueryStr.split(" ");
			for (String word : words) {
				queryPhrase.add(new Term("contents", word));
			}

			// The single MUST clause matches the same documents as the phrase query alone.
			BooleanQuery queryBoolean = new BooleanQuery();
			queryBoolean.add(queryPhrase, BooleanClause.Occur.MUST);

			query = queryBoolean;
			break;

		case 2: // simple analyzer query
			// SimpleAnalyzer splits at non-letters and lowercases, unlike StandardAnalyzer.
			QueryParser sp = new QueryParser(Version.LUCENE_30, "contents",
					new SimpleAnalyzer());
			query = sp.parse(mQueryStr);
			break;

		case 3: // wildcard query
			// The whole query string becomes one term, where * and ? act as wildcards.
			Term term = new Term("contents", mQueryStr);
			query = new WildcardQuery(term);
			break;

		case 4: // fuzzy query
			Term term1 = new Term("contents", mQueryStr);
			query = new FuzzyQuery(term1);
			break;

		default:
			throw new IllegalArgumentException();
		}
		
		Filter filter;
		// Only documents whose "name" field equals one of the given names can match.
		if(filterBook != null){
			filter = new FieldCacheTermsFilter("name", filterBook);
		}else{
			filter = new FieldCacheTermsFilter("name", mBookList.toArray(new String[0]));
		}

		// Returns up to maxResult hits, ordered by score.
		TopDocs hits = mIndexSeracher.search(query, filter, maxResult);

		// The highlighter scores fragments against the same query on the "contents" field. It
		// escapes the line's text, so only its own <B> tags are read as markup.
		QueryScorer scorer = new QueryScorer(query, "contents");
		Highlighter highlighter = new Highlighter(new SimpleHTMLFormatter(), new Encoder() {
			public String encodeText(String originalText) {
				return TextUtils.htmlEncode(originalText);
			}
		}, scorer);
		
		for (int i = 0; i < hits.scoreDocs.length; i++) {
			ScoreDoc scoreDoc = hits.scoreDocs[i];
			Document doc = mIndexSeracher.doc(scoreDoc.doc);
			
			String path = doc.get("path");
			String name = doc.get("name");
			String page = doc.get("page");
			String contents = doc.get("contents");
			// SimpleHTMLFormatter wraps the matched terms in <B> and </B>, and only the single
			// best fragment is kept.
			String hStr = highlighter.getBestFragments(analyzer, "contents",
					contents, 1)[0];
			
			SearchItemModel item = new SearchItemModel();
			item.setPage(page);
			item.setContent(hStr);
			
			// The first hit of a book fixes the group's path, and later hits only add items.
			if(map.containsKey(name)){
				SearchGroupModel sm = map.get(name);
				sm.addItem(item);
			}else{
				SearchGroupModel sm = new SearchGroupModel();
				sm.setName(name);
				sm.setPath(path);
				sm.addItem(item);
				map.put(name, sm);
			}
		}
		
		for (SearchGroupModel searchGroupModel : map.values()) {
			group.add(searchGroupModel);
		}

		// Close errors are ignored because all hit data is already copied into the models.
		try {
			mIndexSeracher.close();
			mFileDir.close();
		} catch (Exception e) {
		}
		
		// The message is shown through the Handler because this code runs on the executor thread.
		if(group.isEmpty()){
			MyUtils.showShortMsg(this, R.string.nothing_found, mHandler);
			finish();
		}else{
			createExpandableList(group);			
		}
	}
	
	/**
	 * Sorts each group's items on the calling worker thread, then builds the adapter on the UI
	 * thread.
	 */
	private void createExpandableList(final ArrayList<SearchGroupModel> group) {
		for (SearchGroupModel searchGroupModel : group) {
			searchGroupModel.sort();
		}
		mHandler.post(new Runnable() {
			public void run() {
				if (mList == null || mProgressContainer == null) {
					finish();
					return;
				}				
				final ExpListAdapter adapter = new ExpListAdapter(SearchActivity.this, group);
				mList.setAdapter(adapter);
				mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {					
					public boolean onChildClick(ExpandableListView parent, View v,
							int groupPosition, int childPosition, long id) {
						SearchGroupModel groupItem = adapter.getGroup(groupPosition);
						SearchItemModel childItem = adapter.getChild(groupPosition, childPosition);
						
						String bookName = groupItem.getName();
						String path = groupItem.getPath();
						String page = childItem.getPage();
						String content = childItem.getContent();
						
						MyUtils.openFileSearch(SearchActivity.this, bookName, path, page, mQueryStr, content);
						
						// Returning false leaves the click to the list's default handling.
						return false;
					}
				});
				
				// With a single book, its group opens at once.
				if (mList.getCount() == 1) {
					mList.expandGroup(0);
				}
				
				mProgressContainer.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Registering this listener makes the progress overlay clickable, so taps on it do not reach
	 * the list below.
	 */
	@Override
	public void onClick(View v) {
	}	
}
