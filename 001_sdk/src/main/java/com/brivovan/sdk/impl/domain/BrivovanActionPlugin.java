package com.brivovan.sdk.impl.domain;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.brivovan.sdk.NAActionPlugin;
import com.brivovan.sdk.impl.LayoutResourceIds;
import com.brivovan.sdk.utils.Logger;

/**
 * Capture the specific implementation of an action plugin
 *
 */
public class BrivovanActionPlugin extends NAActionPlugin {

    private static final Logger LOG = new Logger(BrivovanActionPlugin.class);
    private final Drawable mIcon;
    private final ComponentName mPluginName;
    private final ComponentName mTriggerName;
    private final String mDisplayName;
    private final String mDisplayAppName;
    private final int mNotificationIcon;

    /**
     * Component, trigger, display name, icons and app label are all resolved once here and never
     * change afterwards.
     */
    public BrivovanActionPlugin(Context context, ComponentName className, Bundle extras, PackageManager pm) {

        mPluginName = className;

        // Resolve the name of the trigger this plugin exposes
        ComponentName tmpTrigger;

        // An explicit trigger class from "brivovan:pluginAction" is used first, always within the
        // plugin's own package.
        if(extras != null && extras.containsKey("brivovan:pluginAction"))
        {
            String triggerName =  extras.getString("brivovan:pluginAction");
            tmpTrigger = new ComponentName(mPluginName.getPackageName(), triggerName);
        }
        else
        {
            LOG.w("Using implicit receiver name for: ", mPluginName);
            // Otherwise the trigger is a nested class named ActionReceiver. For a plugin class
            // a.b.Config the trigger becomes a.b.Config$ActionReceiver.
            tmpTrigger = new ComponentName(mPluginName.getPackageName(), mPluginName.getClassName() + "$ActionReceiver");
        }

        mTriggerName = tmpTrigger;
        LOG.d("Plugin Trigger is: ", mTriggerName );

        // Resolve the display name to user
        mDisplayName = resolveDisplayName(mPluginName, extras, pm);
        LOG.d("Display name is: ", mDisplayName);

        // Resolve the icon to display for the plugin
        mIcon = resolveIcon(mPluginName, pm);
        LOG.d("Icon is: ", mIcon);

        mDisplayAppName = resolveAppLabel(className, context, pm);

        // Resolve the id of the icon to use for notifications for this plugin
        int id = 0;
        if(extras != null && extras.containsKey("brivovan:notificationIcon"))
        {
            // The name is looked up as a drawable in the plugin's package, through that package's
            // own resources.
            String iconName =  extras.getString("brivovan:notificationIcon");
            try {
                Resources resources = pm.getResourcesForApplication(className.getPackageName());
                id = resources.getIdentifier(iconName, "drawable", className.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                LOG.w("No resources for plugin: ", className);
            }
        }

        // Stays 0 when the extra is absent, and getIdentifier also returns 0 when no matching
        // resource is found.
        mNotificationIcon = id;
    }

    @Override
    public String getName() {
        return mDisplayName;
    }

    @Override
    public String getApplicationName() {
        return mDisplayAppName;
    }

    @Override
    public void setName(Context ctx, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getId() {
        // The flattened short component name serves as the plugin id, so it changes if the plugin
        // class or package is renamed.
        return mPluginName.flattenToShortString();
    }

    @Override
    public int compareTo(Object another) {
        NAActionPlugin plugin = (NAActionPlugin) another;
        // Plugins are ordered by display name, which is never null after the constructor's
        // fallbacks.
        return mDisplayName.compareTo(plugin.getName());
    }

    @Override
    public Drawable getIcon() {
        return mIcon;
    }

    public final int getNotificationIcon()
    {
        return mNotificationIcon;
    }

    public final Intent getTriggerIntent()
    {
        // A new Intent is built on every call, so extras a caller adds do not carry over to later
        // triggers.
        return new Intent().setComponent(mTriggerName);
    }

    public final Intent getPluginIntent()
    {
        return new Intent().setComponent(mPluginName);
    }

    /** Resolve the drawable that is the icon for this plugin */
    private static Drawable resolveIcon(ComponentName component, PackageManager pm) {

        // Tries in order the activity icon, then the application icon, then the system default
        // activity icon.
        Drawable icon = null;
        try {
            icon = pm.getActivityIcon(component);
        } catch (PackageManager.NameNotFoundException e) {
            LOG.w("Error getting activity icon: ", e);
        }

        if(icon == null)
        {
            // Check the icon of the application
            try
            {
                icon = pm.getApplicationIcon(component.getPackageName());

            } catch (PackageManager.NameNotFoundException e) {
                LOG.w("Error getting application icon: ", e);
            }
        }

        if(icon == null)
        {
            LOG.w("Using default icon for plugin: ", component);
            icon = pm.getDefaultActivityIcon();
        }
        return icon;
    }

    /** Resolve the name of the plugin (i.e., what to call it in the user-interface */
    private static String resolveDisplayName(ComponentName className, Bundle extras, PackageManager pm) {

        // Tries in order the "brivovan:pluginName" extra, then the application label, then the short
        // class name.
        String tmpDisplayName = null;

        if(extras != null && extras.containsKey("brivovan:pluginName"))
        {
            tmpDisplayName = extras.getString("brivovan:pluginName");
        }

        if(tmpDisplayName == null)
        {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(className.getPackageName(), 0);
                tmpDisplayName = pm.getApplicationLabel(ai).toString();
            } catch (PackageManager.NameNotFoundException e) {
                LOG.w("Application name not found: ", e);
            }
        }

        if(tmpDisplayName == null)
        {
            // Finally, if a display name isn't found
            // use the class name
            LOG.w("Using class name for plugin name: ", className);
            tmpDisplayName = className.getShortClassName();
        }

        return tmpDisplayName;
    }

    /**
     * When the package cannot be found, the SDK's default_app_name string resource is returned
     * instead.
     */
    private static String resolveAppLabel(ComponentName className, Context context, PackageManager pm)
    {
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(className.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LOG.w("Name not found while searching for app:", e);
            return context.getString(LayoutResourceIds.default_app_name);
        }

        return pm.getApplicationLabel(appInfo).toString();
    }
}
