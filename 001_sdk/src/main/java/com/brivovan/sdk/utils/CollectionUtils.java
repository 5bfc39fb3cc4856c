/*
 * Null-safe emptiness check in which null and empty collections both count as empty.
 */
package com.brivovan.sdk.utils;

import java.util.Collection;

public final class CollectionUtils {

    public static boolean isNotEmpty(Collection c) {
        return !(c == null || c.size() == 0);
    }

}
