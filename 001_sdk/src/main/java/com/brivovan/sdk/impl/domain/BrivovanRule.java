package com.brivovan.sdk.impl.domain;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivovan.sdk.NAAction;
import com.brivovan.sdk.NADevice;
import com.brivovan.sdk.NADeviceStatus;
import com.brivovan.sdk.NAEventType;
import com.brivovan.sdk.NAPlatform;
import com.brivovan.sdk.NARule;
import com.brivovan.sdk.NARuleType;
import com.brivovan.sdk.impl.PlatformImpl;
import com.brivovan.sdk.utils.Logger;

import java.util.List;
import java.util.UUID;

/**
 * Rules are stored in the "Rules" table. The generated id is only the row key; every map and
 * lookup uses ruleIdentifier.
 */
@DatabaseTable(tableName = "Rules")
public class BrivovanRule extends NARule {

    /** Logger */
    private static final Logger LOG = new Logger(BrivovanRule.class);

    // default values for new rules
    private static final NAEventType DEFAULT_EVENT_TYPE = NAEventType.ON_CONNECT;
    private static final NARuleType DEFAULT_RULE_TYPE = NARuleType.EVERY;

    @DatabaseField(generatedId = true)
    private int id;

    protected static final String ruleIdentifierCol = "ruleIdentifier";
    /**
     * Non-null and unique. It is assigned in the public constructor before the row exists, so
     * mappings can be keyed by it at once.
     */
    @DatabaseField(columnName = ruleIdentifierCol, canBeNull = false, unique = true) private String ruleIdentifier;
    @DatabaseField private String ruleName;

    protected static final String eventTypeCol = "eventType";
    /**
     * ENUM_INTEGER stores the enum ordinal. Reordering or inserting NAEventType constants changes
     * the meaning of rows already saved.
     */
    @DatabaseField(columnName = eventTypeCol, canBeNull = false, dataType = DataType.ENUM_INTEGER) private NAEventType eventType;

    protected static final String enabledCol = "enabled";
    /**
     * New rules start enabled. For rows loaded by ormlite, the stored column value replaces this
     * default.
     */
    @DatabaseField(columnName = enabledCol) private boolean enabled = true;

    protected static final String ruleTypeCol = "ruleType";
    /**
     * Also stored as an ordinal, so NARuleType constants must keep their order.
     */
    @DatabaseField(columnName = ruleTypeCol, canBeNull = false, dataType = DataType.ENUM_INTEGER) private NARuleType ruleType;

    /** Default constructor required by ormlite */
    BrivovanRule() {}

    /**
     * Constructor
     * @param name the name for this rule
     */
    public BrivovanRule(final String name) {
        super();

        // set the name of this rule and generate a unique identifier
        this.ruleName = name;
        // A random UUID keeps identifiers unique even when two rules share a name. Names are not
        // checked for uniqueness.
        this.ruleIdentifier = UUID.randomUUID().toString();

        // set the defaults for this rule
        this.ruleType = DEFAULT_RULE_TYPE;
        // A new rule fires on connect, once for every qualifying device.
        this.eventType = DEFAULT_EVENT_TYPE;
    }

    /**
     * Set the enabled status of this rule
     * @param ctx the application context
     * @param state the state to set
     */
    public void setEnabled(final Context ctx, final boolean state) {

        // set this rule to enabled/disabled as per the state parameter
        this.enabled = state;

        // Every setter writes the whole rule through updateItem. That persists the change and
        // replaces the cached copy in the rule store.
        final PlatformImpl platform = ((PlatformImpl) NAPlatform.get(ctx));
        platform.getComponents().getRuleRepository().updateItem(this);
    }

    /**
     * @return the boolean enabled status of this rule
     */
    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return this.ruleIdentifier;
    }

    /**
     * @return the name of this rule
     */
    @Override
    public String getName() {
        return this.ruleName;
    }

    /**
     * Modifies the name of this rule
     * @param ctx the application context
     * @param name the name to set
     */
    public void setName(final Context ctx, final String name) {

        // set the name to the given value
        this.ruleName = name;

        final PlatformImpl platform = ((PlatformImpl) NAPlatform.get(ctx));
        platform.getComponents().getRuleRepository().updateItem(this);
    }

    /**
     * Modifies the rule type of this rule
     * @param ctx the application context
     * @param type the NARuleType to set
     */
    public void setType(final Context ctx, final NARuleType type){

        // set this NARule to the given type
        this.ruleType = type;

        final PlatformImpl platform = ((PlatformImpl) NAPlatform.get(ctx));
        platform.getComponents().getRuleRepository().updateItem(this);
    }

    /**
     * @return the type of this rule
     */
    public NARuleType getType() {
        return this.ruleType;
    }

    /****************************************************
     * Processing and Actions
     ****************************************************/

    /**
     * Triggers all the actions defined by this rule
     * @param context the application context
     * @param device the origin device thats called the trigger action
     */
    public final void triggerActions(final Context context, final NADevice device) {

        // only fire if the rule is enabled
        if (this.isEnabled() == false) {
            // A disabled rule returns before it reads any device or action mappings.
            return;
        }

        // declare
        final List<NADevice> devices;
        boolean process = false;

        // get the internal list of NARuleDeviceMap-mapped devices for this NARule
        devices = this.getDevices(context);

        // the notifying device must belong to this rule
        if (devices.contains(device) == false) {
            // A device not mapped to this rule is logged and ignored, whatever its status.
            LOG.e("Rule Device Set notified about a device not contained in it! ", device);
            return;
        }

        // based on whether we are checking the connect/disconnect scenario
        // we check device status

        // check if the device is on, for on_connect match
        final boolean connectMatches = (this.eventType == NAEventType.ON_CONNECT)
                && (device.getStatus() == NADeviceStatus.IN_RANGE);

        // check if the device is off for on_disconnect scenario
        final boolean disconnectMatches = ((this.eventType == NAEventType.ON_DISCONNECT)
                && (device.getStatus() == NADeviceStatus.OUT_OF_RANGE));

        // return on invalid scenario
        if ((connectMatches == false) && (disconnectMatches == false)) {
            // Only ON_CONNECT with IN_RANGE, or ON_DISCONNECT with OUT_OF_RANGE, gets past here.
            // For example, an ON_CONNECT rule notified of an OUT_OF_RANGE device does nothing.
            LOG.w("Not a valid rule scenario: ", this.eventType, " called for ", device.getStatus());
            return;
        }

        // based on the requirement for the rule type
        switch (this.ruleType) {

            // each device has its own rule, so process each time
            case EVERY:
                // EVERY fires on each qualifying event. A rule type not handled by this switch
                // leaves process false, so it never fires.
                process = true;
                break;

            // FIRST-LAST
            case FIRST_LAST:
                // process unless another enabled device is in range
                process = true;
                // FIRST_LAST fires only if no other enabled device of the rule is in range. With
                // devices A and B on an ON_CONNECT rule, A connecting fires only while B is out of
                // range. With ON_DISCONNECT, only the last device to leave fires. Disabled devices
                // are ignored.
                for (final NADevice check : devices) {

                    if (check.equals(device) == false) {

                        if (check.isEnabled()
                                && (check.getStatus() == NADeviceStatus.IN_RANGE)) {
                            process = false;
                            break;
                        }
                    }
                }
                break;

            // ALL
            case ALL:
                // process unless another enabled device is out of range
                process = true;
                // ALL fires only if no other enabled device is out of range. On ON_CONNECT, the
                // device that completes the set fires. On ON_DISCONNECT, only the first device to
                // leave fires, while the others are still in range.
                for (final NADevice check : devices) {

                    if (check.equals(device) == false) {

                        if (check.isEnabled()
                                && (check.getStatus() == NADeviceStatus.OUT_OF_RANGE)) {
                            process = false;
                            break;
                        }
                    }
                }
                break;
        }

        // The rule fires: run its configured actions
        if (process) {

            // execute the action(s)
            final List<NAAction> actions = this.getActions(context);

            for (final NAAction action : actions) {

                // Actions that are not configured are skipped. The cast holds because addAction
                // accepts only BrivovanAction instances.
                if (action.isConfigured()) {
                    final BrivovanAction act = (BrivovanAction) action;
                    act.trigger(context);
                }
            }
        }
    }

    /****************************************************
     * Rule
     ****************************************************/

    /**
     * Removes this rule from the system
     * @param ctx the application context
     */
    public void delete(final Context ctx) {
        // The device and action mappings keyed by this identifier are removed first, then the
        // rule row is deleted and uncached.
        final PlatformImpl platform = ((PlatformImpl) NAPlatform.get(ctx));
        platform.getComponents().getActionBinder().removeRule(getId());
        platform.getComponents().getStateRepository().removeRule(getId());
        platform.getComponents().getRuleRepository().deleteItem(this);
    }

    /**
     * Sets the NAEventType for which this rule will initiate
     * @param ctx the application context
     * @param type the NAEventType to set
     */
    public void setEventType(final Context ctx, final NAEventType type) {

        // update the eventType
        this.eventType = type;

        // update the database
        final PlatformImpl platform = ((PlatformImpl) NAPlatform.get(ctx));
        platform.getComponents().getRuleRepository().updateItem(this);
    }

    /**
     * @return the NAEventType for which this rule is defined
     */
    @Override
    public NAEventType getEventType() {
        return this.eventType;
    }

    /****************************************************
     * Devices
     ****************************************************/

    /**
     * The set of NADevices for which this rule will trigger actions. Please note that this
     * return an unmodifiable ArrayList<> of NADevices and the Added or Removed operations
     * need to be performed through the corresponding establish/dissociate rule methods.
     * @param ctx the application context
     * @return an unmodifiable ArrayList of NADevices associated with this rule
     */
    public List getDevices(final Context ctx) {
        final PlatformImpl platform = ((PlatformImpl) NAPlatform.get(ctx));
        // The lookup is by ruleIdentifier. A rule not yet mapped to any device depends on the
        // map's handling of an unknown key.
        return platform.getComponents().getStateRepository().getDevices(ruleIdentifier);
    }

    /**
     * Adds a given NADevice to the Set of devices for which the rule will trigger actions
     * @param ctx the application context
     * @param device the NADevice to add to this rule
     */
    public void addDevice(final Context ctx, final NADevice device) {
        final PlatformImpl platform = ((PlatformImpl) NAPlatform.get(ctx));
        // Devices are mapped by device.getId(), not by object reference.
        platform.getComponents().getStateRepository().addDevice(ruleIdentifier, device.getId());
    }

    /**
     * Removes the given NADevice from the set of devices for which this rule will trigger actions
     * @param ctx the application context
     * @param device the NADevice to remove from the rule
     */
    public void removeDevice(final Context ctx, final NADevice device) {
        final PlatformImpl platform = ((PlatformImpl) NAPlatform.get(ctx));
        platform.getComponents().getStateRepository().removeDevice(ruleIdentifier, device.getId());
    }

    /****************************************************
     * Actions
     ****************************************************/

    /**
     * Returns an ArrayList of NAActions for which this rule will trigger actions
     * @param ctx the application context
     * @return an ArrayList of NAActions for which this rule will trigger actions
     */
    public List getActions(final Context ctx) {
        final PlatformImpl platform = ((PlatformImpl) NAPlatform.get(ctx));
        return platform.getComponents().getActionBinder().getActionsForRule(ruleIdentifier);
    }

    /**
     * Associates a given NAAction with this rule
     * @param ctx the application context
     * @param action the action to associate with this rule
     */
    public void addAction(final Context ctx, final NAAction action) {

        // triggerActions casts every configured action to BrivovanAction. Any other NAAction
        // implementation is rejected here, before the map is touched.
        if (action instanceof BrivovanAction == false)
            throw new RuntimeException("Invalid NAAction.");

        final PlatformImpl platform = ((PlatformImpl) NAPlatform.get(ctx));
        // addMapping does nothing if this rule and action pair already exists, so adding the same
        // action twice is harmless.
        platform.getComponents().getActionBinder().addMapping(ruleIdentifier, action.getId());
    }

    /**
     * Removes the association of a given NAAction with this rule
     * @param ctx the application context
     * @param action the action to remove from this rule
     */
    public void removeAction(final Context ctx, final NAAction action) {

        if (action instanceof BrivovanAction == false)
            throw new RuntimeException("Invalid NAAction.");

        final PlatformImpl platform = ((PlatformImpl) NAPlatform.get(ctx));
        // removeMapping does nothing if the pair does not exist.
        platform.getComponents().getActionBinder().removeMapping(ruleIdentifier, action.getId());
    }

    /**
     * Orders rules by name
     */
    public int compareTo(final Object another) {
        // A non-NARule argument throws ClassCastException, and a null name on this rule throws
        // NullPointerException. Order is case-sensitive String order, so "Zeta" sorts before
        // "alpha".
        final NARule rule = (NARule) another;
        return this.getName().compareTo(rule.getName());
    }
}
