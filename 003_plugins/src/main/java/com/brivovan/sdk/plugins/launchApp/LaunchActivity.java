/*
 * Lets the user pick an installed app that has a launcher entry and keeps its package name as the
 * trigger configuration. A button opens a dialog whose grid is filled in the background with one
 * ApplicationInfo per such package. Tapping a cell marks it, and Select copies that app's package
 * into packageName, sets the selected flag and refreshes the icon and label. setTriggerConfigData
 * restores a selection from a stored package name, getTriggerConfigData returns it, and the back
 * key finishes with OK or cancel depending on the flag.
 */
package com.brivovan.sdk.plugins.launchApp;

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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovan.sdk.plugin.BasePluginConfigActivity;
import com.brivovan.sdk.plugins.R;
import com.brivovan.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LaunchActivity extends BasePluginConfigActivity {
	private static final Logger LOG = new Logger(LaunchActivity.class);
	/**
	 * Returned unchanged by getTriggerConfigData, including before any app is chosen.
	 */
	private String packageName = "";
	/**
	 * Set only by setSelectedApp and cleared when the package no longer resolves. It decides the
	 * result code on back.
	 */
	private boolean selected = false;
	
	private TextView noneChosenText;
	private View appDisplay;
	private TextView appName;
	private ImageView appIcon;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_launcher);
        // The chosen app appears here only if setTriggerConfigData already stored one. Otherwise
        // the views keep their layout defaults.
        initViews();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    private void initViews() {
    	Button chooseApp = (Button)findViewById(R.id.choose_application);
    	noneChosenText = (TextView)findViewById(R.id.no_app_chosen_text);
    	appDisplay = findViewById(R.id.app_display);
    	appIcon = (ImageView)appDisplay.findViewById(R.id.app_icon);
    	appName = (TextView)appDisplay.findViewById(R.id.app_name);
    	chooseApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDialog calls onCreateDialog only the first time for an id. Later presses
				// reuse the same dialog, grid and adapter, including the last tapped position.
				showDialog(0);
			}
		});
    	displaySelectedApp();
    }

    private void displaySelectedApp() {
    	if(selected) {
    		noneChosenText.setVisibility(View.GONE);
    		appDisplay.setVisibility(View.VISIBLE);
			try {
				// Throws NameNotFoundException when the package is not installed, which the catch
				// below handles.
				ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
	    		appIcon.setImageDrawable(info.loadIcon(getPackageManager()));
	    		appName.setText(info.loadLabel(getPackageManager()));
			} catch (PackageManager.NameNotFoundException e) {
				// The package is no longer installed, so the flag is cleared, the no-app text shown
				// and a back press reports cancel.
				selected = false;
				noneChosenText.setVisibility(View.VISIBLE);
				appDisplay.setVisibility(View.GONE);
			}
    	}
    }
    private class AppsAdapter extends BaseAdapter {
    	
    	private ArrayList<ApplicationInfo> appInfos = new ArrayList<ApplicationInfo>();
    	private Context mCtx;
    	private PackageManager mPackageManager;
    	private boolean isSelected = false;
    	/**
    	 * Meaningful only while isSelected is true. It is an index into appInfos.
    	 */
    	private int selectedPosition;
    	
    	public AppsAdapter(Context ctx, PackageManager pmanager) {
    		mCtx = ctx;
    		mPackageManager = pmanager;
    	}
    	
		@Override
		public int getCount() {
			return appInfos.size();
		}

		@Override
		public Object getItem(int index) {
			return appInfos.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The position doubles as the id, since entries carry no other key here.
			return index;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int index, View convertView, ViewGroup group) {
			// A recycled cell keeps the background it had before, which is why both branches below
			// set one.
			if(convertView == null) 
				convertView = LayoutInflater.from(mCtx).inflate(R.layout.app_launcher_grid_item, null);
			TextView label = (TextView)convertView.findViewById(R.id.grid_item_label);
			ImageView icon = (ImageView)convertView.findViewById(R.id.grid_item_image);
			ApplicationInfo info = appInfos.get(index);
			label.setText(info.loadLabel(mPackageManager));
			icon.setImageDrawable(info.loadIcon(mPackageManager));
			// Only a tapped app is highlighted, since Select ignores an untapped grid.
			if(isSelected && selectedPosition == index)
				// framework drawable highlighting the selected app
				convertView.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.editbox_background));
			else 
				convertView.setBackgroundColor(Color.BLACK);
			return convertView;
		}
		
		/**
		 * Replaces the whole list and redraws the grid.
		 */
		public void setData(ArrayList<ApplicationInfo> infoList) {
			appInfos = infoList;
			notifyDataSetChanged();
		}
		
		public void setSelectedPosition(int pos) {
			isSelected = true;
			selectedPosition = pos;
		}
		
		public ApplicationInfo getSelectedApp() {
			// Returns the app at the last tapped grid position, or null if nothing was tapped.
			if(isSelected)
				return appInfos.get(selectedPosition);
			else return null;
		}
    }
    
    private class GetAppsTask extends AsyncTask<Void, Void, Void> { 
    	
    	private PackageManager mPackageManager;
    	private AppsAdapter mAdapter;
    	/**
    	 * Filled on the worker thread and passed to the adapter in onPostExecute, on the UI
    	 * thread.
    	 */
    	ArrayList<ApplicationInfo> filteredList = new ArrayList<ApplicationInfo>();
    	
    	GetAppsTask(PackageManager pmanager, AppsAdapter adapter) {
    		mPackageManager = pmanager;
    		mAdapter = adapter;
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			// MAIN plus LAUNCHER matches the activities shown in the device launcher.
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> pkgAppsList = mPackageManager.queryIntentActivities(mainIntent, 0);
			// An app with several launcher activities is listed once.
			Set<String> listed = new HashSet<String>();
			for (ResolveInfo info: pkgAppsList) {
				if (listed.add(info.activityInfo.packageName)) {
					filteredList.add(info.activityInfo.applicationInfo);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mAdapter.setData(filteredList);
		}
    }
    
    /**
     * Managed-dialog callback, reached through showDialog(0). The grid starts empty and fills when
     * GetAppsTask finishes.
     */
    protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View dialogView = LayoutInflater.from(this).inflate(R.layout.app_chooser_dialog, null);
		GridView appGrid = (GridView)dialogView.findViewById(R.id.app_grid);
		PackageManager manager = getPackageManager();
		final AppsAdapter adapter = new AppsAdapter(this, manager);
		appGrid.setAdapter(adapter);
		appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
				// The position is stored first, then the grid is redrawn so getView can move the
				// highlight to the tapped cell.
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
			}
		});
		GetAppsTask task = new GetAppsTask(manager, adapter);
		task.execute();
		builder.setView(dialogView)
		.setPositiveButton("Select", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ApplicationInfo selectedApp = adapter.getSelectedApp();
                // Pressing Select without tapping a cell closes the dialog and leaves the current
                // selection unchanged.
                if (selectedApp != null) {
                    setSelectedApp(selectedApp);
                    displaySelectedApp();
                }
            }
        });
		return builder.create();
    }    
 
    /**
     * Only the package name is kept. displaySelectedApp looks the icon and label up again from it.
     */
    private void setSelectedApp(ApplicationInfo info) {
    	selected = true;
    	packageName = info.packageName;
    }
    
	@Override
	public String getTriggerConfigData() {
		// The package name alone is the configuration, the same string setTriggerConfigData and
		// the launch receiver take.
		return packageName;
	}

	@Override
	public void setTriggerConfigData(String data) {
		LOG.d("Received config data: ", data);
		if (data != null) {
			try {
				// The lookup confirms the package is installed before it is stored as the
				// selection.
				setSelectedApp(getPackageManager().getApplicationInfo(data, 0));
			} catch (PackageManager.NameNotFoundException e) {
				//Unknown package: leave the current selection unchanged
			}
		}
	}

	@Override
	public void onBackPressed() {
		LOG.d("App selected ? ", selected);
		if(selected)
			setResultAndFinish(RESULT_OK);
		else setResultAndFinish(RESULT_CANCELED);
	}
	
	
}
