/*
 * Downloads a JSON list of apps and shows it in an expandable list, one group per app. onCreate
 * picks the list URL from the device's country name. It then starts a loader whose background task
 * reads the whole response, parses the "app" array into AppModel groups that each hold one
 * AppModelItem, and hands the list to onLoadFinished. There the progress bar is hidden and an
 * ExpListAdapter is attached, or the activity shows an error and closes when nothing was parsed.
 * Child rows offer buttons that open the entry's links in a browser.
 */
package com.telrilio.fastsearchtext.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.fastsearchtext.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAppActivity extends Activity {

	private ProgressBar mProgress;
	private ExpandableListView mExpandableListView;
	/**
	 * Callbacks for the single loader started in onCreate. The loader does the network and parsing
	 * work off the main thread, and the result is delivered to onLoadFinished on the main thread.
	 */
	private LoaderManager.LoaderCallbacks<ArrayList<AppModel>> loaderCallback = new LoaderManager.LoaderCallbacks<ArrayList<AppModel>>() {

		@Override
		public Loader<ArrayList<AppModel>> onCreateLoader(int id, Bundle args) {
			AsyncTaskLoader<ArrayList<AppModel>> loader = new AsyncTaskLoader<ArrayList<AppModel>>(
					MyAppActivity.this) {
				@Override
				public ArrayList<AppModel> loadInBackground() {
					// Any exception below is caught, and this list is returned as filled so far. A
					// failure on the third entry yields the first two entries. An unreachable URL,
					// or a response with no "app" array (arr is null, so arr.length() throws),
					// yields an empty list.
					ArrayList<AppModel> result = new ArrayList<AppModel>();
					try {
						String text = getUrlText(MAIN_URL);
						JSONObject json = new JSONObject(text);
						JSONArray arr = json.optJSONArray("app");
						for (int i = 0; i < arr.length(); i++) {
							AppModel appModel = new AppModel();
							AppModelItem appModelItem = new AppModelItem();
							JSONObject current = arr.optJSONObject(i);
							// optString gives an empty string for a missing key, so every field is
							// non-null even when the entry lacks it.
							String name = current.optString("name");
							String image = current.optString("image");
							String desc = current.optString("desc");
							String size = current.optString("size");
							String googleLink = current.optString("gp_link");
							String dropboxLink = current.optString("dropbox_link");
							appModel.setName(name);
							appModel.setSize(size);
							appModel.setImage(image);
							appModelItem.setDesc(desc);
							appModelItem.setGoogleLink(googleLink);
							appModelItem.setDropboxLink(dropboxLink);
							appModel.setItem(appModelItem);
							result.add(appModel);
						}
						return result;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				};

				// Reads the response line by line and joins the lines with no separator; this is
				// enough for JSON, where line breaks are only whitespace.
				public String getUrlText(String url) throws Exception {
					URL website = new URL(url);
					URLConnection connection = website.openConnection();
					BufferedReader in = new BufferedReader(new InputStreamReader(
							connection.getInputStream()));

					StringBuilder response = new StringBuilder();
					String inputLine;

					try {
						while ((inputLine = in.readLine()) != null)
							response.append(inputLine);
					} finally {
						in.close();
					}

					return response.toString();
				}
			};
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<ArrayList<AppModel>> loader,
				ArrayList<AppModel> groups) {
			if (mProgress != null) {
				mProgress.setVisibility(View.GONE);
			}
			// An empty list covers both a failure before the first entry and an "app" array with
			// no entries; in either case the user sees a toast and the screen closes.
			if (mExpandableListView == null || groups == null || groups.isEmpty()) {
				Toast.makeText(MyAppActivity.this, "Error", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			ExpListAdapter adapter = new ExpListAdapter(MyAppActivity.this, groups);
			mExpandableListView.setAdapter(adapter);
		}

		@Override
		public void onLoaderReset(Loader<ArrayList<AppModel>> loader) {
		}
	};
	/**
	 * loadInBackground reads this when it runs, so onCreate must replace it before the loader
	 * starts.
	 */
	private String MAIN_URL = "https://files.example/s/app-list/my_app_json.txt?dl=1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_app);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);

		mProgress = (ProgressBar) findViewById(R.id.progress);
		mExpandableListView = (ExpandableListView) findViewById(R.id.list);
		
		// getDisplayCountry names the country in the default locale's language, so the match below
		// holds only when that name comes out spelled in Russian.
		String locale = Locale.getDefault().getDisplayCountry();
		Log.i("locale", locale);
		// Users in Russia get the Russian-language app list
		if (!TextUtils.isEmpty(locale) && locale.equalsIgnoreCase("Россия")) {
			MAIN_URL = "https://files.example/s/app-list-ru/my_app_json%20-%20ru.txt?dl=1";
		}
		// AsyncTaskLoader does not start loading on its own when created, so forceLoad starts it.
		// The id only has to be unique within this activity's LoaderManager.
		getLoaderManager().initLoader(9376593, savedInstanceState, loaderCallback).forceLoad();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * One group row: the name, size text and image URL of one JSON entry, plus the single detail
	 * item shown when the row is expanded.
	 */
	static class AppModel {
		public String image;
		public String name;
		public String size;

		private AppModelItem data = new AppModelItem();

		public String getImage() {
			return image;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getSize() {
			return size;
		}

		public void setSize(String size) {
			this.size = size;
		}

		/**
		 * Ignores childPosition and returns the one item, which matches getItemsCount returning 1.
		 */
		public AppModelItem getChildAtPosition(int childPosition) {
			return data;
		}

		public int getItemsCount() {
			return 1;
		}

		public void setItem(AppModelItem appModelItem) {
			data = appModelItem;
		}
	}

	/**
	 * Detail row data: an HTML description and two optional links; an empty link hides its button.
	 */
	static class AppModelItem {
		public String desc;
		public String googleLink;
		public String dropboxLink;

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public String getGoogleLink() {
			return googleLink;
		}

		public void setGoogleLink(String googleLink) {
			this.googleLink = googleLink;
		}

		public String getDropboxLink() {
			return dropboxLink;
		}

		public void setDropboxLink(String dropboxLink) {
			this.dropboxLink = dropboxLink;
		}
	}

	/**
	 * Maps each AppModel to a group, and its AppModelItem to that group's only child.
	 */
	static class ExpListAdapter extends BaseExpandableListAdapter {
		private ArrayList<AppModel> mGroups;
		Context mContext;

		public ExpListAdapter(Context context, ArrayList<AppModel> groups) {
			mContext = context;
			mGroups = groups;
		}

		@Override
		public int getGroupCount() {
			return mGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mGroups.get(groupPosition).getItemsCount();
		}

		@Override
		public AppModel getGroup(int groupPosition) {
			return mGroups.get(groupPosition);
		}

		@Override
		public AppModelItem getChild(int groupPosition, int childPosition) {
			return mGroups.get(groupPosition).getChildAtPosition(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Positions serve as ids while hasStableIds returns true; this holds because mGroups
			// is only assigned in the constructor and the list is not edited afterwards.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			// Rows are recycled, so the layout is inflated only when no view is passed in, and
			// every field below is set on each call.
			if (convertView == null) {
				LayoutInflater inf = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inf.inflate(R.layout.my_app_group_view, null);
			}

			AppModel group = mGroups.get(groupPosition);

			TextView textGroup = (TextView) convertView.findViewById(R.id.textGroup);
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			TextView count = (TextView) convertView.findViewById(R.id.count);
			ImageView openCloseImageView = (ImageView) convertView
					.findViewById(R.id.openCloseImageView);

			String name = group.getName();
			textGroup.setText(name);
			count.setText(group.getSize());
			// Both branches set the background and the arrow, so a recycled row never keeps the
			// state of the group it showed before.
			if (isExpanded) {
				openCloseImageView.setImageResource(R.drawable.ic_open);
				convertView.setBackgroundResource(R.drawable.drop_shadow_view);
			} else {
				convertView.setBackgroundResource(R.drawable.selector_main);
				openCloseImageView.setImageResource(R.drawable.ic_close_gray);
			}
			// Picasso shows ic_load until the image arrives. It refuses an empty path, which an
			// entry without an image gives, so that one loads null and keeps ic_load.
			Picasso.with(mContext).load(TextUtils.isEmpty(group.getImage()) ? null : group.getImage())
					.placeholder(R.drawable.ic_load)
					.into(image);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inf = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inf.inflate(R.layout.my_app_child_view, null);
			}

			AppModelItem child = mGroups.get(groupPosition).getChildAtPosition(childPosition);
			Button gpLink = (Button) convertView.findViewById(R.id.gpLink);
			final String gpLinkStr = child.getGoogleLink();
			// Visibility is set in both branches for the same recycling reason, and a new listener
			// replaces the old one each time.
			if (TextUtils.isEmpty(gpLinkStr)) {
				gpLink.setVisibility(View.GONE);
			} else {
				gpLink.setVisibility(View.VISIBLE);
				gpLink.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The link string is captured at bind time, so a click opens the link of
						// the row as it was last bound.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gpLinkStr));
						mContext.startActivity(browserIntent);
					}
				});
			}

			Button dropboxLink = (Button) convertView.findViewById(R.id.dropboxLink);
			final String dropBoxLinkStr = child.getDropboxLink();
			if (TextUtils.isEmpty(dropBoxLinkStr)) {
				dropboxLink.setVisibility(View.GONE);
			} else {
				dropboxLink.setVisibility(View.VISIBLE);
				dropboxLink.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(dropBoxLinkStr));
						mContext.startActivity(browserIntent);
					}
				});
			}

			TextView textChild = (TextView) convertView.findViewById(R.id.desc);
			// desc is parsed as HTML, so markup in the JSON entry is rendered as styled text.
			textChild.setText(Html.fromHtml(child.getDesc()));
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
}
