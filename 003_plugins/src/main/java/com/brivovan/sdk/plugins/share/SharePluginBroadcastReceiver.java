/*
 * Runs a share trigger: its JSON value gives a package name and a message, and the message is sent
 * as a text/plain ACTION_SEND. The intent is aimed at that package's share activity when one is
 * found. A null value does nothing.
 */
package com.brivovan.sdk.plugins.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.brivovan.sdk.plugin.BasePluginTriggerReceiver;
import com.brivovan.sdk.utils.Logger;

import java.util.List;

public class SharePluginBroadcastReceiver extends BasePluginTriggerReceiver{

	private static final Logger LOG = new Logger(SharePluginBroadcastReceiver.class);

	@Override
	protected void executeTrigger(Context ctx, String value) {
		if (value != null) {
			SharePluginData data = SharePluginData.fromJson(value);
			LOG.d("Triggering share! ", data.getPackageName(), data.getMessage());

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			PackageManager pm = ctx.getPackageManager();
			List<ResolveInfo> resInfoList = pm.queryIntentActivities(shareIntent,
					0);
			// Package names are compared case-insensitively. If several activities of the package
			// match, the last one in the list is used; with no match the intent stays implicit and
			// the system resolves it.
			for (ResolveInfo resInfo : resInfoList) {
				if (resInfo.activityInfo.packageName
						.equalsIgnoreCase(data.getPackageName())) {
					LOG.d(resInfo.activityInfo.packageName,
							resInfo.activityInfo.name);
					shareIntent.setClassName(
							resInfo.activityInfo.packageName,
							resInfo.activityInfo.name);
				}
			}
			shareIntent.putExtra(Intent.EXTRA_TEXT, data.getMessage());
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity context
			// such as the one a receiver gets.
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(shareIntent);
		}
	}
}
