/*
 * ORMLite-mapped group whose single stored field, groupName, acts as its id, its name and its
 * identity. Both getId and getName return it, and equals and hashCode compare it, so two rows with
 * the same name are equal.
 */
package com.brivovan.sdk.impl.domain;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivovan.sdk.impl.NamedObject;

/**
 * ORMLite entity for a named group.
 *
 */
@SuppressWarnings("UnusedDeclaration")
@DatabaseTable(tableName = "groups")
public class GroupEntity extends NamedObject {
    @DatabaseField(unique = true, columnName = "groupName") private String groupName;

    // Default constructor for ORMLite.
    GroupEntity() { }

    public String getId() {
        return groupName;
    }

    @Override
    public String getName() {
        return groupName;
    }

    public void setName(Context context, String name) {
        // Renaming is not supported. Every call throws, so a group's name, and with it the cache
        // key, never changes after load.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof GroupEntity)
            return groupName.equals(((GroupEntity)o).groupName);
        return false;
    }

    @Override
    public int hashCode() {
        return groupName.hashCode();
    }
}
