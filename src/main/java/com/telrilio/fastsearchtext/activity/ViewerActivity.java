/*
 * Shows a text file, loaded on a background thread, as HTML with an optional line number before
 * each line. Every occurrence of the search snippet passed in the intent is shown in bold. The
 * line-number menu toggle reloads the text through the same single-thread executor. While a load
 * runs, isExecutin blocks a second toggle. Share sends the text copied to the clipboard since the
 * last load, if there is any, and otherwise the whole file.
 */
package com.telrilio.fastsearchtext.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.fastsearchtext.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class ViewerActivity extends BaseActivity{
	private TextView mContent;
	private String mPageLine;
	private String mQuery;
	private String mTitle;
	private String mFilename;
	private volatile File mFile;
	private ExecutorService mExecutor;
	/**
	 * The highlighted snippet from the search. The first load strips its <B> tags.
	 */
	private String mContentText;
	private ClipBoardText clipBoard;
	private ProgressBar mProgress;
	private Handler mHandler;
	/**
	 * True while initText runs. The menu toggle checks it to refuse a second reload.
	 */
	private volatile boolean isExecutin;
	/**
	 * The escaped HTML text, with <br> between lines, that is shown in the TextView.
	 */
	private volatile String mContentTextReplace;
	/**
	 * Starts from the inherited isShowLines. The first load reads isShowLines itself, and later
	 * loads read this flag.
	 */
	private boolean isShowLinesMenu = isShowLines;
	/**
	 * The plain file text, with newline-joined lines, used as the default share text.
	 */
	private volatile String mContentTextFull;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewer);

		Intent i = getIntent();
		
		mPageLine = i.getStringExtra("page");
		mQuery = i.getStringExtra("query");
		mContentText = i.getStringExtra("content");
		mFilename = i.getStringExtra("fileName");
		mContent = (TextView) findViewById(R.id.content);
		
		mTitle = i.getStringExtra("title");
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mHandler = new Handler();
		
		
		mFile = new File(mFilename);
		mExecutor = Executors.newSingleThreadExecutor();
		
		if(!mFile.exists()){
			Toast.makeText(this, getString(R.string.cannot_find_file)+"\n"+ mFilename, Toast.LENGTH_SHORT).show();
			finish();
		}
		
		if(!mFile.canRead()){
			Toast.makeText(this, getString(R.string.cannot_read_file)+"\n"+ mFilename, Toast.LENGTH_SHORT).show();
			finish();
		}
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(mTitle);
		}
		
		mExecutor.execute(new Runnable() {			
			public void run() {
				initText(true);
			}
		});		
	}
	
	protected void onDestroy() {
		// shutdownNow() interrupts a load that is still running. The listener is removed only if a
		// load has already set up the clipboard.
		mExecutor.shutdownNow();
		if (manager != null) {
			manager.removePrimaryClipChangedListener(clipBoard);
		}
		super.onDestroy();
	}
	
	/**
	 * Rebuilds both the escaped and the plain text from the file, bolds the snippet, then shows
	 * the result on the UI thread. isFirstCall picks which line-number flag applies.
	 */
	private void initText(boolean isFirstCall) {
		isExecutin = true;
		FileInputStream input = null;
		StringBuilder sb = new StringBuilder();
		StringBuilder sbFull = new StringBuilder();
		
		try{
			// Line numbers start at 1. For example, a line "a<b" becomes "1.\t\ta&lt;b<br>".
			int line = 1;

			input = new FileInputStream(mFile);
			List<String> lines = IOUtils.readLines(input);

			if(isFirstCall){
				if(isShowLines){
					for (int j = 0; j < lines.size(); j++) {
						String s = lines.get(j);
						sb.append( (line++) + ".\t\t" + TextUtils.htmlEncode(s)).append("<br>");
						sbFull.append(s).append("\n");
					}
				}else{
					for (int j = 0; j < lines.size(); j++) {
						String s = lines.get(j);
						sb.append(TextUtils.htmlEncode(s)).append("<br>");
						sbFull.append(s).append("\n");
					}				
				}
			}else{
				if(isShowLinesMenu){
					for (int j = 0; j < lines.size(); j++) {
						String s = lines.get(j);
						sb.append( (line++) + ".\t\t" + TextUtils.htmlEncode(s)).append("<br>");
						sbFull.append(s).append("\n");
					}
				}else{
					for (int j = 0; j < lines.size(); j++) {
						String s = lines.get(j);
						sb.append(TextUtils.htmlEncode(s)).append("<br>");
						sbFull.append(s).append("\n");
					}				
				}			
			}

			mContentTextFull = sbFull.toString();
			mContentTextReplace = sb.toString();
			// A snippet that contains a newline finds no match, because the shown text has <br>
			// where the newline was.
			if(!TextUtils.isEmpty(mContentText)){
				// The <B> tags are stripped so the snippet, escaped by the search's highlighter, can
				// match the escaped file text. replace() then bolds every occurrence.
				mContentText = mContentText.replaceAll("<B>", "").replaceAll("</B>", "");
				// literal replacement, the found text may contain regex characters
				mContentTextReplace = mContentTextReplace.replace(mContentText, "<b>" + mContentText + "</b>");
			}
			
			mHandler.post(new Runnable() {				
				public void run() {					
					mProgress.setVisibility(View.GONE);
					mContent.setText(Html.fromHtml(mContentTextReplace));
					initClipText();
				}
			});
		}catch (Exception e) {
			// On failure only the progress bar is hidden, and no text is shown.
			mHandler.post(new Runnable() {
				public void run() {
					mProgress.setVisibility(View.GONE);
				}
			});
			e.printStackTrace();
		}
		
		if(input != null){
			IOUtils.closeQuietly(input);
		}
		// Cleared after the stream is closed, so a later toggle can start a new load.
		isExecutin = false;
	}
	
	/**
	 * Null until the first load succeeds, which is why onDestroy checks it.
	 */
	private ClipboardManager manager;
	private void initClipText() {
		manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Each load unregisters the previous listener first, so toggling does not stack listeners.
		manager.removePrimaryClipChangedListener(clipBoard);
		manager.addPrimaryClipChangedListener(clipBoard = new ClipBoardText(manager));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_file, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuNumber:
			if(isExecutin){
				Toast.makeText(this, R.string.please_wait, Toast.LENGTH_SHORT).show();
			}else{
				isShowLinesMenu = !isShowLinesMenu;
				mProgress.setVisibility(View.VISIBLE);
				mExecutor.execute(new Runnable() {			
					public void run() {
						initText(false);
					}
				});
				// Makes onPrepareOptionsMenu run again, which swaps the numbering icon.
				invalidateOptionsMenu();
			}
			
			break;
			
		case R.id.menuShare:
			share();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Relies on the numbering item being first in main_file.
		if(isShowLinesMenu){
			menu.getItem(0).setIcon(R.drawable.ic_number_blue);
		}else{
			menu.getItem(0).setIcon(R.drawable.ic_number);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Prefers text copied since the listener was registered, then clears the clipboard so the next
	 * share falls back to the whole file.
	 */
	private void share() {
		String txt = mContentTextFull;
		if (clipBoard != null) {
			String clipText = clipBoard.clipText();
			if (!TextUtils.isEmpty(clipText)) {
				txt = clipText;
				clipBoard.resetText();
			}
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, txt);

		startActivity(Intent.createChooser(sendIntent, ""));		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	class ClipBoardText implements ClipboardManager.OnPrimaryClipChangedListener {
		private String clipText;
		private ClipboardManager manager;

		public ClipBoardText(ClipboardManager manager) {
			this.manager = manager;
		}

		public String clipText() {
			return clipText;
		}

		@SuppressWarnings("deprecation")
		public void resetText() {
			// Replaces the clipboard with an empty plain-text clip and forgets the stored text.
			ClipData clip = ClipData.newPlainText("", "");
			manager.setPrimaryClip(clip);
			clipText = null;
		}

		public void onPrimaryClipChanged() {
			// Only the first clip item's text is kept; a clip without text, such as a link, keeps none.
			CharSequence text = manager.getPrimaryClip().getItemAt(0).getText();
			clipText = text == null ? null : text.toString();
		}
	}
}
