/*
 * Caches rules keyed by id and sorts each cached rule into an enabled or a disabled list by its
 * flag at caching time. Lookups by device and event type bypass this cache: they read the platform
 * state repository and are filtered here by event type. New rules are built from a name and handed
 * to createItem.
 */
package com.brivovan.sdk.impl.domain;

import android.content.Context;

import com.brivovan.sdk.NAEventType;
import com.brivovan.sdk.NAPlatform;
import com.brivovan.sdk.NARule;
import com.brivovan.sdk.impl.PlatformImpl;
import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.storage.BrivovanDatabaseHelper;
import com.brivovan.sdk.utils.ReadWriteList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Cache of rules, split into enabled and disabled lists.
 *
 */
public final class RuleManager extends KeyedCache {
    private final List enabledRules;
    /**
     * Each view is a read-only wrapper over a live list, so it shows later additions and removals
     * without copying.
     */
    private final List enabledRulesView;
    private final List disabledRules;
    private final List disabledRulesView;
    private final Context context;

    public RuleManager(Context context, BrivovanDatabaseHelper databaseHelper, Dispatcher dispatcher) {
        super(BrivovanRule.class, databaseHelper, dispatcher);
        this.context = context;
        enabledRules = new ArrayList();
        enabledRulesView = new ReadWriteList(Collections.unmodifiableList(enabledRules));
        disabledRules = new ArrayList();
        disabledRulesView = new ReadWriteList(Collections.unmodifiableList(disabledRules));
        // The lists exist before loadAll() so that onItemCached can fill them if the load caches
        // rules.
        loadAll();
    }

    @Override
    protected final String getKey(Object object) {
        return ((NARule) object).getId();
    }

    @Override
    protected final void onItemUncached(Object object) {
        NARule rule = (NARule) object;
        enabledRules.remove(rule);
        // The rule is removed from both lists because its enabled flag may have changed since it
        // was cached, so the flag may not match the list that holds it.
        disabledRules.remove(rule);
    }

    @Override
    protected final void onItemCached(Object object) {
        NARule rule = (NARule) object;
        if (rule.isEnabled())
            enabledRules.add(rule);
        else
            disabledRules.add(rule);
    }

    public final synchronized List getRules(String deviceId, NAEventType eventType) {
        // Rules for a device come from the platform rule index, not from this cache. They are
        // filtered to the given event type and returned as a new unmodifiable list.
        List matching = filterByEvent(((PlatformImpl) NAPlatform.get(context)).getComponents().getStateRepository().getRules(deviceId), eventType);
        return new ReadWriteList(Collections.unmodifiableList(matching));
    }

    private synchronized List filterByEvent(final List rules, final NAEventType eventType) {
        List matching = new ArrayList();
        for (Object rule : rules) {
            NARule r = (NARule) rule;
            // Event types are compared by identity. For example, rules A (event X) and B (event Y)
            // filtered for X give [A], in input order, and an empty input gives an empty list.
            if (r.getEventType() == eventType)
                matching.add(r);
        }
        return matching;
    }

    public final NARule createRule(String name) {
        BrivovanRule newRule = new BrivovanRule(name);
        createItem(newRule);
        return newRule;
    }
}
