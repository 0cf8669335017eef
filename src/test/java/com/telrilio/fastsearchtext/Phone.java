package com.telrilio.fastsearchtext;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.telrilio.fastsearchtext.db.MySql;
import com.telrilio.fastsearchtext.model.Constant;
import com.telrilio.fastsearchtext.service.MyService;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import stubs.FileHost;
import stubs.MediaStoreProvider;

/**
 * Makes the device the app runs on: the sample books in external storage, the media store that
 * lists them, and the file host of the app list.
 */
public final class Phone {

	public static void setUp() throws IOException {
		FileUtils.copyDirectory(new File("stubs/samples"), Environment.getExternalStorageDirectory());
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		FileHost.install();
		FileHost.reachable = true;
	}

	/** Installs an outside app that views text files. */
	public static void installTextReader() throws Exception {
		ComponentName reader = new ComponentName("reader", "reader.Reader");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(reader);
		pm.addIntentFilterForActivity(reader, new IntentFilter(Intent.ACTION_VIEW, "text/plain"));
	}

	/** Indexes every book, as a scan of them all from the search page would. */
	public static void scanAllBooks() {
		Context app = RuntimeEnvironment.getApplication();
		Intent scan = new Intent(app, MyService.class).setAction(MyService.ACTION_START_SCAN)
				.putParcelableArrayListExtra(Constant.EXTRA_PARAM, MySql.getBookList(app));
		Robolectric.buildIntentService(MyService.class, scan).create().handleIntent();
	}

	/**
	 * Runs the main looper's tasks one at a time until the work of other threads makes the
	 * condition true.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			if (condition.call()) {
				return;
			}
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
		}
		throw new AssertionError("timed out");
	}
}
