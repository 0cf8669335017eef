/*
 * Static helpers for a book reader app: number, time, size and date formatting, file path
 * splitting, preference access, keyboard and toast shortcuts, and opening a book file. Opening a
 * book runs openFile or openFileSearch, then checkPath, then a path lookup by title through MySql,
 * then openBook or openSearchBook, which pick the built-in ViewerActivity or an external text
 * viewer from the static BaseActivity flags that MyApp loads from default preferences.
 * openTextFile falls back to ViewerActivity when no other app can take a plain-text file.
 */
package com.telrilio.fastsearchtext.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.fastsearchtext.R;
import com.telrilio.fastsearchtext.activity.BaseActivity;
import com.telrilio.fastsearchtext.activity.ViewerActivity;
import com.telrilio.fastsearchtext.db.MySql;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyUtils {

    /**
     * Float division, then truncation toward zero: 1 of 3 gives 0.333 times 100, or 33.33, which
     * returns 33. With total 0, n of 0 gives NaN, which casts to 0, and a positive n gives
     * Infinity, which casts to Integer.MAX_VALUE.
     */
    public static int getPercentage(int n, int total) {
        float proportion = ((float) n) / ((float) total);
        return (int) (proportion * 100);
    }

    public static void restartApplication(Activity ctx) {


        // Relaunches this package's own launch activity; CLEAR_TOP finishes the activities above
        // it if it is already in the task.
        Intent intent = ctx.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(ctx.getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
        ctx.overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    public static String secondsToString(String seconds) {
        // Empty input becomes "00:00" and input that already has a colon is returned unchanged;
        // "125" becomes "2:05", and text that is not a number comes back as it was, since the
        // parse failure is swallowed.
        if (TextUtils.isEmpty(seconds)) {
            seconds = "00:00";
        } else {
            if (!seconds.contains(":")) {
                try {
                    int sec = Integer.valueOf(seconds);
                    seconds = (sec / 60) + ":" + ((sec % 60) < 10 ? "0" + (sec % 60) : (sec % 60));
                } catch (Exception e) {

                }
            }
        }
        return seconds;
    }

    public static String secondsToString(int sec) {
        // Only the seconds are padded: 65 gives "1:05" and 600 gives "10:00".
        return (sec / 60) + ":" + ((sec % 60) < 10 ? "0" + (sec % 60) : (sec % 60));
    }

    /**
     * Reverse of secondsToString for "m:ss" text: "2:05" gives 2*60+5 = 125. Non-empty input must
     * have a colon with a number on each side, or the parse or the split index throws.
     */
    public static int stringToSeconds(String duration) {
        int sec = 0;
        if (!TextUtils.isEmpty(duration)) {
            String[] split = duration.split(":");
            int one = Integer.valueOf(split[0]);
            int two = Integer.valueOf(split[1]);
            sec = (one * 60) + two;
        }

        return sec;
    }

    public static boolean isConnectingToInternet(Context ctx) {
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity != null) {
            NetworkInfo[] infos = connectivity.getAllNetworkInfo();
            if (infos != null) {
                // True as soon as any network reports CONNECTED, whatever its type.
                for (int i = 0; i < infos.length; i++) {
                    if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }

            }
        }

        return false;
    }

    /**
     * Writes to the app-wide default preferences that MyApp listens to, so a write to "lines" or
     * either reader key also updates the BaseActivity flags; commit writes synchronously on the
     * calling thread.
     */
    public static void putGlobalPrefString(Context ctx, String name, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(name, value).commit();
    }

    public static String getGlobalPrefString(Context ctx, String name, String value) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(name, value);
    }

    public static void putGlobalPrefBoolean(Context ctx, String name, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(name, value).commit();
    }

    public static boolean getGlobalPrefBoolean(Context ctx, String name, boolean value) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(name, value);
    }

    public static void putGlobalPrefInt(Context ctx, String name, int value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(name, value).commit();
    }

    public static int getGlobalPrefInt(Context ctx, String name, int value) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(name, value);
    }

    public static void putPrefString(Activity ctx, String name, String value) {
        // getPreferences keeps a separate file for each activity class, so a value put here is
        // read back only through the same activity type.
        ctx.getPreferences(Context.MODE_PRIVATE).edit().putString(name, value).commit();
    }

    public static void putPrefInt(Activity ctx, String name, int value) {
        ctx.getPreferences(Context.MODE_PRIVATE).edit().putInt(name, value).commit();
    }

    public static void putPrefBoolean(Activity ctx, String name, boolean value) {
        ctx.getPreferences(Context.MODE_PRIVATE).edit()
                .putBoolean(name, value).commit();
    }

    public static String getPrefString(Activity ctx, String name, String defaultValue) {
        return ctx.getPreferences(Context.MODE_PRIVATE).getString(name, defaultValue);
    }

    public static int getPrefInt(Activity ctx, String name, int defaultValue) {
        return ctx.getPreferences(Context.MODE_PRIVATE).getInt(name, defaultValue);
    }

    public static boolean getPrefBoolean(Activity ctx, String name,
                                         boolean defaultValue) {
        return ctx.getPreferences(Context.MODE_PRIVATE).getBoolean(name, defaultValue);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setShadows(int color, TextView txt) {
        // A software layer is set before the shadow, with radius 1 and an offset of one pixel
        // right and down.
        txt.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        txt.setShadowLayer(1, 1, 1, color);
    }

    public static String secondsToString(long timeInSeconds) {
        // 3725 gives 1 h, 2 min, 5 s and "01:02:05"; 125 gives zero hours, so the hour part is
        // dropped and the result is "02:05".
        int hours = (int) timeInSeconds / 3600;
        int remainder = (int) timeInSeconds - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        String h, m, s;

        if (hours < 10)
            h = "0" + hours;
        else
            h = hours + "";

        if (h.equals("00"))
            h = "";
        else
            h += ":";

        if (mins < 10)
            m = "0" + mins;
        else
            m = mins + "";

        if (secs < 10)
            s = "0" + secs;
        else
            s = secs + "";

        String time = h + m + ":" + s;
        return time;
    }

    /**
     * "/sdcard/books/a.txt" gives "a". The path needs a dot after its last slash, or substring
     * gets a start index past its end and throws.
     */
    public static String getFilename(String data) {
        String result = "";
        if (!TextUtils.isEmpty(data))
            result = data.substring(data.lastIndexOf("/") + 1, data
                    .lastIndexOf("."));
        return result;
    }

    public static String getFileDir(String data) {
        String result = "";
        if (!TextUtils.isEmpty(data))
            result = data.substring(0, data.lastIndexOf("/"));
        return result;
    }

    public static String getFileFormat(String data) {
        String result = "";
        if (!TextUtils.isEmpty(data))
            result = data.substring(data.lastIndexOf(".") + 1, data.length());
        return result;
    }

    public static String cleanFilename(String fileName) {
        // Takes out every slash so the name cannot add a directory level.
        return fileName.replaceAll("/", "");
    }

    public static String getDateNowString(String format) {
        if (format == null)
            format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale
                .getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static String getDateString(long time, String format) {
        if (format == null)
            format = "d MMM yyyy";
        SimpleDateFormat dateFormat = new SimpleDateFormat(format,
                Locale.getDefault());
        // time is in seconds since the epoch; Date expects milliseconds.
        Date date = new Date(time * 1000);
        return dateFormat.format(date);
    }

    public static String getFileSizeString(long size) {
        int unit = 1024;
        if (size < unit) return size + " B";
        // exp is the number of whole 1024 steps: 1536 gives log ratio 1.06, so exp 1, prefix 'K',
        // 1536/1024 = 1.5 and "1.5 KB". String.format uses the default locale, so the decimal mark
        // may be a comma.
        int exp = (int) (Math.log(size) / Math.log(unit));
        String pre = ("KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
    }

    public static void hideQwuerty(Context ctx, EditText autocomplete) {
        InputMethodManager imm = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field's window token is passed so the keyboard attached to that window is closed.
        imm.hideSoftInputFromWindow(autocomplete.getWindowToken(), 0);
    }

    public static void showQwuerty(Context ctx, EditText autocomplete) {
        InputMethodManager imm = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(autocomplete, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void openFile(Context ctx, String fileName, String title) {
        // The stored path is tried first; if it cannot be read, the path saved for this title is
        // looked up, and only when both fail is a toast shown.
        if (checkPath(fileName)) {
            openBook(ctx, fileName, title);
        } else {
            String bookPath = MySql.getBookPath(ctx,title);
            if (checkPath(bookPath)) {
                openBook(ctx, bookPath, title);
            } else {
                Toast.makeText(ctx, R.string.msg_book_not_found, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Same lookup order as openFile, but the book is opened at the search hit.
     */
    public static void openFileSearch(Context ctx, String title, String path, String page, String query, String content) {
        // Same fallback as openFile: stored path, then the path looked up by title, then a
        // not-found toast.
        if (checkPath(path)) {
            openSearchBook(ctx, path, page, query, content, title);
        } else {
            String bookPath = MySql.getBookPath(ctx,title);
            if (checkPath(bookPath)) {
                openSearchBook(ctx, bookPath, page, query, content, title);
            } else {
                Toast.makeText(ctx, R.string.msg_book_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True only for a non-empty path to a file that exists and can be read by the app.
     */
    private static boolean checkPath(String path) {
        boolean b = false;

        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                b = true;
            }
        }

        return b;
    }

    public static boolean isCanLaunchIntent(Context ctx, Intent intent) {
        final PackageManager mgr = ctx.getPackageManager();
        List<ResolveInfo> list = mgr.queryIntentActivities(intent, 0);
        // True when at least one activity resolves the intent, so startActivity will find a
        // target.
        return list.size() > 0;
    }


    private static void openBook(Context ctx, String fileName, String title) {
        // Plain opening uses the "main_book_reader_section" setting; search hits use the
        // "main_book_reader" setting, held in a separate flag.
        if (BaseActivity.isOpenBookBuildInReaderSection) {
            Intent i = new Intent(ctx, ViewerActivity.class);
            i.putExtra("fileName", fileName);
            i.putExtra("title", title);
            ctx.startActivity(i);
        } else {
            openTextFile(ctx, title, fileName);
        }
    }


    private static void openSearchBook(Context ctx, String fileName, String page, String query, String content, String title) {
        if (BaseActivity.isOpenBookBuildInReader) {
            // page, query and content let the viewer open at the hit; the external viewer path
            // gets only the file, so the hit position is lost there.
            Intent i = new Intent(ctx, ViewerActivity.class);
            i.putExtra("fileName", fileName);
            i.putExtra("page", page);
            i.putExtra("query", query);
            i.putExtra("content", content);
            i.putExtra("title", title);
            ctx.startActivity(i);
        } else {
            openTextFile(ctx, title, fileName);
        }

    }

    private static void openTextFile(Context ctx, String title, String fileName) {
        File file = new File(fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "text/plain");
        // NO_HISTORY keeps the external viewer out of the back stack once the user leaves it;
        // setFlags replaces any flags already on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if (isCanLaunchIntent(ctx, intent)) {
            ctx.startActivity(intent);
        } else {

            // No installed app takes text/plain for this file, so the built-in viewer is used even
            // when the setting chose an external one.
            Intent i = new Intent(ctx, ViewerActivity.class);
            i.putExtra("fileName", fileName);
            i.putExtra("title", title);
            ctx.startActivity(i);
        }
    }

    public static void showShortMsg(final Context ctx, final int stringId) {
        Toast.makeText(ctx, stringId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongMsg(final Context ctx, final int stringId) {
        Toast.makeText(ctx, stringId, Toast.LENGTH_LONG).show();
    }

    public static void showShortMsg(final Context ctx, final String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongMsg(final Context ctx, final String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortMsg(final Context ctx, final int stringId, Handler mHandler) {
        // The toast is posted to the handler's thread, so a background thread can show a message
        // when the handler belongs to the main looper.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, stringId, Toast.LENGTH_SHORT).show();
            }
        });

    }
}
