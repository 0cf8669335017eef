package com.telrilio.fastsearchtext.activity;

import android.app.Activity;
import android.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telrilio.fastsearchtext.R;
import com.telrilio.fastsearchtext.settings.MyApp;

/**
 * Holds the reader settings that MyApp loads at start, and the page and ad helpers of the screens.
 */
public class BaseActivity extends Activity {
	public static boolean isShowLines = true;
	public static boolean isOpenBookBuildInReader = true;
	public static boolean isOpenBookBuildInReaderSection = true;

	/**
	 * Shows the fragment in R.id.main in place of the current page.
	 */
	protected void changePage(Fragment fragment) {
		getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
	}

	/**
	 * Loads the banner of the layout's R.id.adView.
	 */
	protected void showAds() {
		if (MyApp.isShowAds(this)) {
			AdView adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(new AdRequest.Builder().build());
		}
	}
}
