/*
 * Helpers that turn device collections into id-based lookups: a set of ids, or a map from id to
 * device.
 */
package com.brivovan.sdk.utils;

import com.brivovan.sdk.NADevice;
import com.brivovan.sdk.impl.domain.BrivovanDevice;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceUtils {

    private static final Logger log = new Logger(DeviceUtils.class);

    public static Set collectIds(Collection deviceList) {
        Set idSet = new HashSet();

        for (Iterator iter = deviceList.iterator(); iter.hasNext();) {
            NADevice dd = (NADevice) iter.next();
            // Devices with a null id are skipped, and equal ids collapse into one set entry.
            if(null != dd.getId()){
                idSet.add(dd.getId());
            }
        }
        return idSet;
    }

    public static Map indexById(List l) {
        Map m = new HashMap();

        // A null list gives an empty map. A later device replaces an earlier one with the same id,
        // so [A1, A2] with equal ids maps that id to A2; null ids are not filtered here.
        if(l != null){
            for (Iterator iter = l.iterator(); iter.hasNext();) {
                BrivovanDevice dd = (BrivovanDevice) iter.next();
                m.put(dd.getId(), dd);
            }
        }

        return m;
    }

}
