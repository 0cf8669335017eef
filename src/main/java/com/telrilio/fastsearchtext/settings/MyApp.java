package com.telrilio.fastsearchtext.settings;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.telrilio.fastsearchtext.activity.BaseActivity;

public class MyApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {


    private GoogleAnalytics mAnalytics;
    private Tracker mTracker;

    private static MyApp instance;


    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Application.onCreate runs before any activity, so these static reader flags already hold
        // the saved settings (true by default) when a screen reads them. A later change on the
        // settings screen updates them at once.
        onSharedPreferenceChanged(pref, null);
        pref.registerOnSharedPreferenceChangeListener(this);

        // getInstance returns null until this line has run.
        instance = this;

        mAnalytics = GoogleAnalytics.getInstance(this);
        // Hits are batched and sent every 1800 seconds, that is every 30 minutes.
        mAnalytics.setLocalDispatchPeriod(1800); //dispatch interval in seconds

        mTracker = mAnalytics.newTracker("UA-00000000-0");
        mTracker.enableExceptionReporting(true);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableAutoActivityTracking(true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        BaseActivity.isShowLines = pref.getBoolean("lines", true);
        BaseActivity.isOpenBookBuildInReader = pref.getBoolean("main_book_reader", true);
        BaseActivity.isOpenBookBuildInReaderSection = pref.getBoolean("main_book_reader_section", true);
    }

    public static MyApp getInstance() {
        return instance;
    }

    public static boolean isShowAds(BaseActivity ctx) {
        return true;
    }

}
