package com.telrilio.fastsearchtext;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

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
