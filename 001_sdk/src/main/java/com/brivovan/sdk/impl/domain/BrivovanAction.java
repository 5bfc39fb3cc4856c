/*
 * Persisted action, ORMLite table Actions, that names a plugin by identifier and holds that
 * plugin's JSON configuration. Each operation gets the PlatformImpl from NAPlatform.get(context)
 * and uses its components. The action repository saves name and configuration changes, the action
 * binder finds bound rules, and the plugin registry resolves the plugin for configuring and
 * triggering. configure opens the plugin's setup screen inside PluginConfigWrapperActivity,
 * saveConfiguration stores a JSON string and marks the action configured, and trigger broadcasts
 * the plugin's trigger intent carrying that JSON.
 */
package com.brivovan.sdk.impl.domain;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivovan.sdk.NAAction;
import com.brivovan.sdk.NAActionPlugin;
import com.brivovan.sdk.NAPlatform;
import com.brivovan.sdk.impl.PlatformImpl;
import com.brivovan.sdk.impl.activity.PluginConfigWrapperActivity;
import com.brivovan.sdk.utils.Logger;

import java.util.List;
import java.util.UUID;

/**
 * Simple object holding trigger information.
 */
@DatabaseTable(tableName = "Actions")
public class BrivovanAction extends NAAction {

    private static final Logger LOG = new Logger(BrivovanAction.class);

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Unique random UUID string from the public constructor; getId returns it, and rule lookups
     * use it.
     */
    @DatabaseField(columnName = actionIdentifierCol, unique = true)
    private String actionIdentifier;

    @DatabaseField(canBeNull = false)
    private String actionName;

    @DatabaseField(columnName = pluginIdentifierCol, canBeNull = false)
    private String pluginIdentifier;

    /**
     * Stays null until saveConfiguration stores a configuration.
     */
    @DatabaseField(canBeNull = true)
    private String jsonConfigData;

    @DatabaseField
    private boolean configured;

    protected static final String actionIdentifierCol = "actionIdentifier";
    protected static final String pluginIdentifierCol = "pluginIdentifier";

    /**
     * Only for ORMLite, which fills the fields from the row.
     */
    BrivovanAction()
    {
        // Only for serialization
    }

    public BrivovanAction(String name, String pluginIdentifier)
    {
        actionName = name;
        this.pluginIdentifier = pluginIdentifier;
        // Each new action gets a fresh UUID, so two actions with the same name and plugin still
        // differ. It stays unconfigured until saveConfiguration.
        actionIdentifier = UUID.randomUUID().toString();
        configured = false;
    }

        @Override
    public String getId() {
        return actionIdentifier;
    }

    @Override
    public String getName() {
        return actionName;
    }

    @Override
    public void setName(Context ctx, String name) {
                // The name changes in memory first, then updateItem writes the whole row.
                this.actionName = name;

                // NAPlatform.get must return a PlatformImpl, or this cast throws
                // ClassCastException.
                PlatformImpl platform = (PlatformImpl) NAPlatform.get(ctx);
                platform.getComponents().getActionRepository().updateItem(this);

    }

    @Override
    public List getRules(Context context) {
           PlatformImpl platform = (PlatformImpl) NAPlatform.get(context);
           // Rules are found by this action's identifier through the action binder.
           return platform.getComponents().getActionBinder().getByActionId(getId());
    }

    @Override
    public void delete(Context context) {

        List rules = getRules(context);
        // Deletion throws IllegalStateException while any rule is still bound, so callers must
        // unbind rules first. A null or empty list lets it go ahead.
        if(rules != null && rules.size() > 0) {
            throw new IllegalStateException();
        }

        PlatformImpl platform = (PlatformImpl) NAPlatform.get(context);
        platform.getComponents().getActionRepository().deleteItem(this);
    }

    @Override
    public void configure(Context ctx) {
        Intent wrapIntent = new Intent().setClass(ctx, PluginConfigWrapperActivity.class);

        PlatformImpl platform = (PlatformImpl) NAPlatform.get(ctx);
        // The plugin must be in the registry as a BrivovanActionPlugin, since its intent is used
        // right away.
        BrivovanActionPlugin plugin = (BrivovanActionPlugin) platform.getComponents().getPluginRegistry().getPlugin(pluginIdentifier);
        Intent configIntent = plugin.getPluginIntent();
        LOG.d("Plugin intent returned for config is: ", configIntent);
        // NEW_TASK is needed because ctx may not be an Activity, and Android requires the flag to
        // start an activity from such a context.
        wrapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        wrapIntent.putExtra("PLUGIN", plugin.getName());
        wrapIntent.putExtra("CONFIG_INTENT", configIntent);
        wrapIntent.putExtra("ACTION_IDENTIFIER", getId());

        // An earlier configuration is passed only when one exists, so the setup screen can start
        // from it.
        if(jsonConfigData != null)
        {
            wrapIntent.putExtra("TRIGGER_CONFIG_DATA", jsonConfigData);
        }

        ctx.startActivity(wrapIntent);

    }

    public final void saveConfiguration(Context context, String jsonConfig)
    {
        // Both fields are set before the single updateItem, so the row is saved with the
        // configuration and configured=true together.
        this.jsonConfigData = jsonConfig;
        this.configured = true;

        PlatformImpl platform = (PlatformImpl) NAPlatform.get(context);
        platform.getComponents().getActionRepository().updateItem(this);
    }

    @Override
    public boolean isConfigured()
    {
        return configured;
    }

    protected final String getPluginIdentifier()
    {
        return pluginIdentifier;
    }

    protected final void trigger(Context context)
    {
        PlatformImpl platform = (PlatformImpl) NAPlatform.get(context);
        BrivovanActionPlugin plugin = (BrivovanActionPlugin) platform.getComponents().getPluginRegistry().getPlugin(pluginIdentifier);
        // getTriggerIntent builds a new Intent on every call, so these extras never carry over
        // between triggers. TRIGGER_CONFIG_DATA is null if the action was never configured.
        Intent intent = plugin.getTriggerIntent();
        intent.putExtra("ACTION_NAME", getName());
        intent.putExtra("PLUGIN", plugin.getName());
        intent.putExtra("TRIGGER_CONFIG_DATA", jsonConfigData);
        intent.putExtra("ICON_RESOURCE", plugin.getNotificationIcon());

        LOG.d("Triggering: ", intent.toURI());
        // The broadcast goes to the plugin's trigger component, which the intent names explicitly.
        context.sendBroadcast(intent);
    }

    @Override
    public NAActionPlugin getPlugin(Context ctx) {

        PlatformImpl platform = (PlatformImpl) NAPlatform.get(ctx);
        return (BrivovanActionPlugin) platform.getComponents().getPluginRegistry().getPlugin(pluginIdentifier);

    }

    @Override
    public int compareTo(Object another) {
        NAAction action = (NAAction) another;
        // Orders by name with case-sensitive String.compareTo; another must be an NAAction, or the
        // cast throws.
        return actionName.compareTo(action.getName());
    }
}
