/*
 * Starts the app the way a launcher does and prints its first screen: the activity title and
 * class, the options menu titles, then the visible text of the view tree in layout order. The
 * activity class comes from the package manager's launch intent, so whatever activity is declared
 * as the launcher is the one shown.
 */
package com.telrilio.fastsearchtext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher would and prints what its first screen shows:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Phone.setUp();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Runs work posted during startup so the printed screen reflects it.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + activity.getTitle() + " (" + activity.getLocalClassName() + ")");
		// The PopupMenu only supplies an empty Menu; create then prepare is the order the
		// framework calls them in.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("[menu] " + menu.getItem(i).getTitle());
		}
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the tree depth first; an invisible or gone view is skipped along with all its
	 * children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty TextView prints its hint instead, and nothing is printed when that hint is
			// null.
			CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
			if (shown != null) {
				System.out.println("[" + view.getClass().getSimpleName() + "] " + shown);
			}
		} else if (view instanceof Spinner) {
			System.out.println("[Spinner] " + ((Spinner) view).getSelectedItem());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
