/*
 * Builds a Lucene index of text files in the background. An ACTION_START_SCAN intent carries a
 * list of FileModel entries, and every non-empty line of each readable file becomes its own
 * document with name, path, page and contents fields. Progress goes out as a notification under
 * NOTIFY_ID and as BROADCAST_MAIN broadcasts whose EXTRA_ACTION says in progress, abort or done. A
 * static AtomicBoolean marks a running scan; stopScan clears it, and the per-line loop checks it
 * to close the writer and end early. Books that yield text are recorded through
 * MySql.addScanningBook.
 */
package com.telrilio.fastsearchtext.service;

import static com.telrilio.fastsearchtext.model.Constant.EXTRA_ACTION;
import static com.telrilio.fastsearchtext.model.Constant.EXTRA_NAME;
import static com.telrilio.fastsearchtext.model.Constant.EXTRA_PARAM;
import static com.telrilio.fastsearchtext.model.Constant.EXTRA_PERCENT;
import static com.telrilio.fastsearchtext.model.Constant.EXTRA_SIZE;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.telrilio.fastsearchtext.R;
import com.telrilio.fastsearchtext.activity.MainActivity;
import com.telrilio.fastsearchtext.db.MySql;
import com.telrilio.fastsearchtext.model.Constant;
import com.telrilio.fastsearchtext.model.FileModel;
import com.telrilio.fastsearchtext.utils.MyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;

public class MyService extends IntentService {
	private static final String TAG = "MyService";
	public static final String ACTION_SCAN_CANCEL = "com.telrilio.fastsearchtext.ACTION_SCAN_CANCEL";
	public static final String ACTION_START_SCAN = "com.telrilio.fastsearchtext.ACTION_START_SCAN";
	public static final String ACTION_SCAN_DONE = "com.telrilio.fastsearchtext.ACTION_SCAN_DONE";
	public static final String ACTION_SCAN_ITEM_IN_PROGRESS = "com.telrilio.fastsearchtext.ACTION_SCAN_IN_PROGRESS";
	public static final String ACTION_SCAN_ABORT = "com.telrilio.fastsearchtext.ACTION_SCAN_ABORT";
	public static final String BROADCAST_MAIN = "com.telrilio.fastsearchtext.BROADCAST_MAIN";
	/**
	 * Static so that stopScan and isScanning, which need no service instance, see the same flag;
	 * it is true from the start of a scan until the scan ends, is stopped, or the service is
	 * destroyed.
	 */
	private static AtomicBoolean mIsInProccess = new AtomicBoolean();
	private static final String PARAGRAPH_SPLIT_REGEX = "\n";
	/**
	 * Opened at each scan start by initWriter and closed at the end by closeWriter; a null value
	 * after init is treated as a failed open.
	 */
	private IndexWriter mWriter;
	/**
	 * Private app directory named index, resolved once in onCreate; all scans write into this same
	 * index.
	 */
	private File mIndexDir;
	private Pattern mPattern;
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	/**
	 * The progress and done notifications of a scan share this id, so each update replaces the
	 * previous one.
	 */
	private static int NOTIFY_ID = 123456789;

	@Override
	public void onDestroy() {
		// Clears the flag so a scan that ended with this instance does not block later intents.
		mIsInProccess.set(false);
		super.onDestroy();
	}

	private void notifyRemove() {
		mNotifyManager.cancel(NOTIFY_ID);
	}

	private void notifyDone() {

		// Reuses the builder, so the launcher content intent stays; ongoing off lets the user
		// swipe it away, setProgress(0, 0, false) hides the bar, and autoCancel removes it on tap.
		mBuilder.setOngoing(false);
		mBuilder.setContentTitle(getString(R.string.scanning_books));
		mBuilder.setContentText(getString(R.string.scanning_complete));
		mBuilder.setProgress(0, 0, false);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setAutoCancel(true);

		Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(soundUri);

		mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
	}

	/**
	 * Changes only the title, the text and a determinate bar out of 100 on the shared builder; for
	 * example, percent 40 shows the in-progress text followed by 40% and the bar at 40.
	 */
	private void notify(int percent, String title) {
		mBuilder.setContentTitle(title + "");
		mBuilder.setContentText(getString(R.string.scanning_in_progress) + " "
				+ percent + "%");
		mBuilder.setProgress(100, percent, false);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);

		mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
	}

	/**
	 * Runs at each scan start: the writer is reopened because the previous scan closed it, and the
	 * builder is rebuilt so the done state (sound, autoCancel, not ongoing) does not carry over.
	 */
	private void init() {
		initWriter();
		getNotification();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before getNotification, which posts through it.
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mPattern = Pattern.compile(PARAGRAPH_SPLIT_REGEX, Pattern.MULTILINE);
		mIndexDir = getDir("index", MODE_PRIVATE);
		// Not 0, which the system takes as no foreground, and not NOTIFY_ID, whose done
		// notification would go with the service when it stops.
		startForeground(NOTIFY_ID + 1, getNotification());

	}

	@SuppressWarnings("deprecation")
	private Notification getNotification() {
		// A new builder is made on each call; the indeterminate, ongoing notice is posted under
		// NOTIFY_ID and also returned, so onCreate can pass it to startForeground.
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(getString(R.string.scanning_books))
				.setContentText(getString(R.string.scanning_in_progress));
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// A tap brings up MainActivity as the launcher entry.
		PendingIntent intent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		mBuilder.setContentIntent(intent);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setProgress(0, 0, true);
		mBuilder.setOngoing(true);
		Notification n = mBuilder.build();
		mNotifyManager.notify(NOTIFY_ID, n);
		return n;
	}

	private void initWriter() {
		try {
			// Opens the index in mIndexDir with Lucene 3.0 standard analysis and no cap on field
			// length; on a corrupt index, a held lock or an I/O error the trace is printed and
			// mWriter is not assigned.
			mWriter = new IndexWriter(new SimpleFSDirectory(mIndexDir),
					new StandardAnalyzer(Version.LUCENE_30),
					IndexWriter.MaxFieldLength.UNLIMITED);
		} catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (LockObtainFailedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The name argument is not used; both constructors name the worker thread TAG.
	 */
	public MyService(String name) {
		super(TAG);
	}

	public MyService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		// Intents without an action are dropped.
		if (TextUtils.isEmpty(action)) {
			return;
		}
		// a scan is already running: ignore other jobs
		if (mIsInProccess.get()) {
			return;
		}
		if (action.equals(ACTION_START_SCAN)) {
			init();
			mIsInProccess.set(true);
			// A null writer means the index could not be opened; listeners get ACTION_SCAN_ABORT
			// and the flag is cleared so a later scan can run.
			if (mWriter == null) {
				sendBroadcast(new Intent(BROADCAST_MAIN).putExtra(
						EXTRA_ACTION, ACTION_SCAN_ABORT));
				mIsInProccess.set(false);
				return;
			}
			List<FileModel> listScanning = intent
					.getParcelableArrayListExtra(Constant.EXTRA_PARAM);
			if (listScanning != null && !listScanning.isEmpty()) {
				// listSize starts at the book count and drops by one after each book that reaches
				// the end of its checks, so EXTRA_SIZE counts the books left, the current one
				// included; with 3 valid books it reports 3, then 2, then 1. Books skipped by
				// continue or an exception do not lower it.
				int listSize = listScanning.size();

				for (int i = 0; i < listScanning.size(); i++) {
					try {
						FileModel bookModel = listScanning.get(i);
						String filename = bookModel.getData();
						String title = bookModel.getTitle();
						
						if (TextUtils.isEmpty(filename)) {
							continue;
						}

						File file = new File(filename);
						if (!file.exists() || !file.canRead()) {
							continue;
						}

						// A missing title falls back to the current time in milliseconds, so the
						// name field is never empty.
						if (TextUtils.isEmpty(title)) {
							title = System.currentTimeMillis() + "";
						}

						// A missing or unreadable file gives an empty list, and the book is
						// skipped without touching the index.
						List<String> paragraphList = getStringFromFile(filename);
						if (paragraphList == null || paragraphList.isEmpty()) {
							continue;
						}

						// One intent and two fields are built per book and reused for every line;
						// each broadcast overwrites the extras.
						Intent intentBroadcast = new Intent(BROADCAST_MAIN)
								.putExtra(EXTRA_ACTION,
										ACTION_SCAN_ITEM_IN_PROGRESS);
						Field name = new Field("name", title, Field.Store.YES,
								Field.Index.NOT_ANALYZED);
						Field path = new Field("path", filename, Field.Store.YES,
								Field.Index.NOT_ANALYZED);
						boolean isHasText = false;
						int size = paragraphList.size();

						for (int j = 0; j < size; j++) {
							String paragraph = paragraphList.get(j);

							// stop check
							if (!mIsInProccess.get()) {
								// A cleared flag means stopScan was called: the writer is closed,
								// another abort broadcast is sent, the notification is removed and
								// done is announced; the current book is not recorded in the
								// database.
								closeWriter();
								stopScan(this);
								notifyRemove();

								sendBroadcast(new Intent(BROADCAST_MAIN)
										.putExtra(EXTRA_ACTION, ACTION_SCAN_DONE));
								return;
							}

							if (TextUtils.isEmpty(paragraph)) {
								continue;
							}

							isHasText = true;

							Document doc;
							try {
								doc = new Document();
								doc.add(name);
								doc.add(path);
								doc.add(new Field("page", String.valueOf(j + 1),
										Field.Store.YES, Field.Index.NOT_ANALYZED));
								doc.add(new Field("contents", paragraph,
										Field.Store.YES, Field.Index.ANALYZED));
								// Each line is committed on its own, so lines indexed before a
								// stop stay in the index; a failed add is printed and the loop
								// goes on.
								mWriter.addDocument(doc);
								mWriter.commit();
							} catch (CorruptIndexException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							int percent = MyUtils.getPercentage(j, size);
							notify(percent, title);
							sendBroadcast(intentBroadcast
									.putExtra(EXTRA_NAME, title + "\n")
									.putExtra(EXTRA_SIZE, listSize)
									.putExtra(EXTRA_PERCENT, percent));
						}
						// book without any text is not stored
						if (isHasText) {
							// insert database here
							MySql.addScanningBook(this, bookModel);
							Log.i(TAG, "addScanningBook");
						} else {
							// Every line of the file was empty: the notification is removed and an
							// abort broadcast names the book, but the loop still goes on to the
							// next book.
							notifyRemove();
							sendBroadcast(new Intent(BROADCAST_MAIN).putExtra(
									EXTRA_ACTION, ACTION_SCAN_ABORT).putExtra(
									EXTRA_PARAM,
									getString(R.string.no_text_in_book) + title));
						}
						listSize--;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The flag is cleared first, so isScanning is already false when the done notice and
			// broadcast go out; the closed writer is reopened by init on the next scan.
			mIsInProccess.set(false);
			notifyDone();
			closeWriter();
			sendBroadcast(new Intent(BROADCAST_MAIN).putExtra(EXTRA_ACTION,
					ACTION_SCAN_DONE));

		}
	}
/**
 * cancel scanning
 * @param ctx
 */
	public static void stopScan(Context ctx) {
		// Only clears the flag and sends an abort broadcast, even when no scan runs; a running
		// loop notices at its next line and does its own cleanup.
		mIsInProccess.set(false);
		ctx.sendBroadcast(new Intent(BROADCAST_MAIN).putExtra(EXTRA_ACTION,
				ACTION_SCAN_ABORT).putExtra(EXTRA_PARAM,
				ctx.getResources().getString(R.string.stop_scan)));
	}

	private void closeWriter() {
		try {
			if (mWriter != null) {
				mWriter.close();
			}
		} catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	public static boolean isScanning(){
		return mIsInProccess.get();
	}

	public static String convertStreamToString(InputStream is) throws Exception {
		// Lines are rejoined with \n, so \r\n endings become \n and a trailing newline is always
		// added; closing the reader also closes the stream.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	/**
	 * read all lines of a file
	 * @param filePath
	 * @return
	 */
	public static List<String> getStringFromFile(String filePath) {
		// Any failure, a missing file included, is printed and leaves result as it was, so callers
		// get an empty list and treat it as nothing to index; lines are decoded with the platform
		// default charset.
		List<String> result = new ArrayList<String>();
		File fl = new File(filePath);
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(fl);
			result = IOUtils.readLines(fin);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (fin != null) {
			// Errors on close are ignored, so they never hide the lines already read.
			IOUtils.closeQuietly(fin);
		}
		return result;

	}

}
