/*
 * Configures the share trigger: the user types a message and chooses the app that should receive
 * it, from a grid of apps that handle a text/plain ACTION_SEND. The choose button copies the typed
 * message into pluginConfigData and opens the dialog from onCreateDialog, whose GetAppsTask loads
 * the app list off the main thread into an AppsAdapter. Select stores the tapped app's package and
 * redraws the chosen-app area. getTriggerConfigData serializes the current message and package as
 * JSON, setTriggerConfigData reads them back, and the back key finishes with RESULT_OK only when
 * an app is selected.
 */
package com.brivovan.sdk.plugins.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovan.sdk.plugin.BasePluginConfigActivity;
import com.brivovan.sdk.plugins.R;
import com.brivovan.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SharePluginConfigActivity extends BasePluginConfigActivity {
	private static final Logger LOG = new Logger(SharePluginConfigActivity.class);

	/**
	 * Holds the message and package name being edited; setTriggerConfigData replaces it as a
	 * whole.
	 */
	private SharePluginData pluginConfigData = new SharePluginData();
	private ImageView appIcon;
	private TextView appName;
	private TextView noneChosenText;
	private View appDisplay;
	private EditText messageEditText;
	/**
	 * Set by setSelectedApp and cleared only when the chosen package cannot be found. It decides
	 * both what is displayed and the result code on back.
	 */
	private boolean selected = false; // false by default

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_layout);

		initViews();
	}

	private void initViews() {
		// se inicializeaza butonul de alegere a aplicatiei
		Button choose = (Button) findViewById(R.id.choose_application);
		noneChosenText = (TextView) findViewById(R.id.no_app_chosen_text);
		messageEditText = (EditText) findViewById(R.id.share_message);
		appDisplay = findViewById(R.id.app_display);
		appIcon = (ImageView) appDisplay.findViewById(R.id.app_icon);
		appName = (TextView) appDisplay.findViewById(R.id.app_name);
		choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the typed text in before the dialog opens, because after Select
				// displaySelectedApp writes pluginConfigData's message back into the edit field.
				pluginConfigData.setMessage(messageEditText.getText().toString());
				// showDialog calls onCreateDialog only the first time for id 0 and reshows the
				// same dialog afterwards, so the app list loads once and earlier taps in the grid
				// are kept.
				showDialog(0);
			}
		});
		// se afiseaza aplicatia
		displaySelectedApp();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Does nothing unless selected is true, so a stored app shows at onCreate only if
	 * setTriggerConfigData ran before initViews. If the package is not found, selected is cleared
	 * and the back key then reports RESULT_CANCELED.
	 */
	private void displaySelectedApp() {
		if (selected) {
			noneChosenText.setVisibility(View.GONE);
			appDisplay.setVisibility(View.VISIBLE);
			try {
				messageEditText.setText(pluginConfigData.getMessage());
				ApplicationInfo info = getPackageManager()
						.getApplicationInfo(
								pluginConfigData.getPackageName(), 0);
				appIcon.setImageDrawable(info.loadIcon(getPackageManager()));
				appName.setText(info.loadLabel(getPackageManager()));
			} catch (PackageManager.NameNotFoundException e) {
				selected = false;
			}
		}
	}

	/**
	 * Grid adapter over ApplicationInfo entries that draws each label and icon and highlights the
	 * cell at selectedPosition.
	 */
	private class AppsAdapter extends BaseAdapter {

		private Context mCtx;
		private ArrayList<ApplicationInfo> appInfos = new ArrayList<ApplicationInfo>();
		private PackageManager mPackageManager;
		private boolean isSelected = false;
		/**
		 * Starts at 0, so the first cell is drawn highlighted before any tap, while getSelectedApp
		 * returns null until setSelectedPosition sets isSelected.
		 */
		private int selectedPosition;

		public AppsAdapter(Context ctx, PackageManager pmanager) {
			this.mCtx = ctx;
			this.mPackageManager = pmanager;
		}

		@Override
		public int getCount() {
			return appInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return appInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled, and the background is set in both branches so a reused cell does
			// not keep an earlier highlight.
			if (convertView == null) {
				convertView = LayoutInflater.from(mCtx).inflate(R.layout.app_launcher_grid_item, null);
			}

			TextView label = (TextView) convertView.findViewById(R.id.grid_item_label);
			ImageView icon = (ImageView) convertView.findViewById(R.id.grid_item_image);
			ApplicationInfo info = appInfos.get(position);
			label.setText(info.loadLabel(mPackageManager));
			icon.setImageDrawable(info.loadIcon(mPackageManager));
			if (selectedPosition == position) {
				convertView.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.editbox_background));
			} else {
				convertView.setBackgroundColor(Color.BLACK);
			}
			return convertView;
		}

		// Replace the adapter's data.
		// Notify observers that the data set has changed.

		public void setData(ArrayList<ApplicationInfo> infoList) {
			// The adapter keeps the given list object itself rather than a copy.
			this.appInfos = infoList;
			this.notifyDataSetChanged();
		}

		public void setSelectedPosition(int pos) {
			isSelected = true;
			this.selectedPosition = pos;
		}

		/**
		 * Returns null until a cell has been tapped.
		 */
		public ApplicationInfo getSelectedApp() {
			if (isSelected) {
				return appInfos.get(selectedPosition);
			}
			return null;
		}

	}

	/**
	 * The package query runs in doInBackground, off the main thread. onPostExecute runs on the
	 * main thread, where the result is handed to the adapter.
	 */
	private class GetAppsTask extends AsyncTask<Void, Void, Void> {

		private AppsAdapter mAdapter;
		private PackageManager mPackageManager;
		ArrayList<ApplicationInfo> filteredList = new ArrayList<ApplicationInfo>();

		GetAppsTask(PackageManager pmanager, AppsAdapter adapter) {
			this.mPackageManager = pmanager;
			this.mAdapter = adapter;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Intent mainIntent = new Intent(Intent.ACTION_SEND, null);
			mainIntent.setType("text/plain");
			List<ResolveInfo> pkgAppsList = mPackageManager.queryIntentActivities(mainIntent, 0);
			for (ResolveInfo info : pkgAppsList) {
				// One entry per resolving activity, so an app with several share activities
				// appears several times in the grid.
				filteredList.add(info.activityInfo.applicationInfo);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mAdapter.setData(filteredList);
		}

	}

	/**
	 * Reached through showDialog(0) from the choose button. The grid starts empty and fills when
	 * GetAppsTask finishes.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.app_chooser_dialog, null);
		final GridView appGrid = (GridView) dialogView.findViewById(R.id.app_grid);
		PackageManager manager = getPackageManager();
		final AppsAdapter adapter = new AppsAdapter(this, manager );

		appGrid.setAdapter(adapter);
		appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
			}
		});
		new GetAppsTask(manager, adapter).execute();

		builder.setView(dialogView)
				.setPositiveButton("Select", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Pressing Select with no tapped cell leaves the stored choice as it was.
						ApplicationInfo selectedApp = adapter.getSelectedApp();
						if (selectedApp != null) {
							setSelectedApp(selectedApp);
							displaySelectedApp();
						}
					}
				});
		return builder.create();
	}

	private void setSelectedApp(ApplicationInfo info) {
		selected = true;
		pluginConfigData.setPackageName(info.packageName);
	}

	/**
	 * Reads the edit field at call time, so the latest typed text is saved even if the chooser was
	 * never opened.
	 */
	@Override
	public String getTriggerConfigData() {
		pluginConfigData.setMessage(messageEditText.getText().toString());
		return pluginConfigData.toJson();
	}

	@Override
	public void setTriggerConfigData(String extra) {
		LOG.d("Received config pluginConfigData: ", extra);
		if (extra != null) {
			try {
				pluginConfigData = SharePluginData.fromJson(extra);
				// A package that cannot be found skips setSelectedApp, so selected stays false,
				// although pluginConfigData already holds the parsed message and package name.
				setSelectedApp(getPackageManager().getApplicationInfo(pluginConfigData.getPackageName(), 0));
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}

	/**
	 * Does not call super.onBackPressed; it finishes through setResultAndFinish instead, with
	 * RESULT_OK only when an app is selected.
	 */
	@Override
	public void onBackPressed() {
		LOG.d("App selected ? ", selected);
		// daca s-a selectat o aplicatie
		if (selected) {
			setResultAndFinish(RESULT_OK);
		} else {
			setResultAndFinish(RESULT_CANCELED);
		}
	}

}
