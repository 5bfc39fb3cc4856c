/*
 * Per-class wrapper over android.util.Log that builds its tag once from the class's package and
 * simple name, then sends d, i, w, e and devices calls under that tag. Varargs forms join their
 * arguments without separators, and devices writes a device collection as name[id]:status entries.
 * Every instance reads one static enabled switch.
 */
package com.brivovan.sdk.utils;

import android.util.Log;

import com.brivovan.sdk.NADevice;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

public class Logger {

    /**
     * Built once in the constructor and used for every call made through this instance.
     */
    private final String tag;

    /**
     * The first matching prefix wins, so specific prefixes must precede broader ones:
     * "com.brivovan.sdk.impl" before "com.brivovan.sdk".
     */
    private static final String[][] tagPrefixes = {
            {"com.brivovan.sdk.impl", "PLATFORM:"},
            {"com.brivovan.sdk", "PLATFORM:"},
            {"com.brivovan.toothtag.ng", "APPLICATION:"},
            {"com.brivovan.inqtel", "APPLICATION:"}
    };

    public Logger(Class clazz) {

        tag = buildTag(clazz);

    }

    private static String buildTag(Class clazz) {

        String tag = null;
        String pkg = clazz.getPackage().getName();
        int i = 0;
        int l = tagPrefixes.length;
        for(; i < l; i++) {
            String[] kv = tagPrefixes[i];
            if(pkg.startsWith(kv[0])) {
                // A class directly in a listed package gets that entry's label, so a class in
                // com.brivovan.sdk itself is tagged "PLATFORM:" plus its simple name.
                if (pkg.equals(kv[0])) {
                    tag = kv[1] + clazz.getSimpleName();
                } else {
                    // The rest of the package after the prefix and its dot, in upper case.
                    // com.brivovan.sdk.impl.scan gives "SCAN:ScanManager" and com.brivovan.sdk.utils
                    // gives "UTILS:Logger". Locale.US keeps tags the same whatever the device
                    // locale.
                    tag = pkg.substring(kv[0].length() + 1).toUpperCase(Locale.US) +":" + clazz.getSimpleName();
                }
                break;
            }
        }

        // Any package outside the four listed prefixes gets "UNKNOWN:" plus the simple name.
        if (tag == null) {
            tag = "UNKNOWN:" + clazz.getSimpleName();
        }

        return tag;

    }


    /**
     * Static, so it is shared by every Logger. When false, d, i and devices print nothing. w and e
     * fall back to the "BrivoVanSDK" tag if that tag is loggable at their level.
     */
    private static boolean enabled = true;
    /**
     * Debug log statement.
     * @param message The message to be output.
     */
    public void d(String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    /**
     * The joined string is built only when logging is enabled, so d("Starting scan: ", this) costs
     * nothing while disabled.
     */
    public void d(Object... messageObjects) {
        if (enabled) {
            Log.d(tag, concat(messageObjects));
        }
    }

    public void i(String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public void i(Object... messageObjects) {
        if (enabled) {
            Log.i(tag, concat(messageObjects));
        }
    }

    public void w(String message) {
        if (enabled) {
            Log.w(tag, message);
        } else if (Log.isLoggable("BrivoVanSDK", Log.WARN)) {
            Log.w("BrivoVanSDK", message);
        }
    }

    public void w(Object... messageObjects) {
        if (enabled) {
            Log.w(tag, concat(messageObjects));
        } else if (Log.isLoggable("BrivoVanSDK", Log.WARN)) {
            Log.w("BrivoVanSDK", concat(messageObjects));
        }
    }

    public void e(String message) {
        if (enabled) {
            Log.e(tag, message);
        } else if (Log.isLoggable("BrivoVanSDK", Log.ERROR)) {
            Log.e("BrivoVanSDK", message);
        }
    }

    public void e(Object... messageObjects) {
        if (enabled) {
            Log.e(tag, concat(messageObjects));
        } else if (Log.isLoggable("BrivoVanSDK", Log.ERROR)) {
            Log.e("BrivoVanSDK", concat(messageObjects));
        }
    }

    public void e(String message, Throwable t) {
        if (enabled) {
            Log.e(tag, message, t);
        } else if (Log.isLoggable("BrivoVanSDK", Log.ERROR)) {
            Log.e("BrivoVanSDK", message, t);
        }
    }

    /**
     * Writes one info-level line: firstString, the postfix if it is not null, a colon, then
     * name[id]:status entries joined by ", ". For example, "Found" with no postfix and one device
     * named Gate with id 5 logs "Found:Gate[5]:" followed by that device's status.
     */
    public void devices(String firstString,String firstPostFix, Collection deviceList) {

        if(enabled) {
            // The initial capacity assumes about 20 characters per device; the buffer grows past
            // that as needed.
            StringBuffer sb = new StringBuffer(20 * deviceList.size());

            boolean first = true;
            sb.append(firstString);
            if(firstPostFix != null){
                sb.append(firstPostFix);
            }
            sb.append(":");

            // A null or empty list prints "NONE" after the colon.
            if (CollectionUtils.isNotEmpty(deviceList)) {
                for (Iterator iter = deviceList.iterator(); iter.hasNext();) {
                    NADevice dd = (NADevice) iter.next();

                    if (first) {
                        first = false;
                    } else {
                        sb.append(", ");
                    }

                    sb.append(dd.getName());
                    sb.append("[");
                    sb.append(dd.getId());
                    sb.append("]");
                    sb.append(":");
                    sb.append(dd.getStatus());
                }
            } else {
                sb.append("NONE");
            }

            Log.i(tag, sb.toString());

        }

    }

    public void devices(String firstString, Collection deviceList){
        devices(firstString,null,deviceList);
    }

    private static String concat(Object... messageObjects) {
        // Each argument is added as String.valueOf would render it, so a null argument appears as
        // "null".
        StringBuffer sb = new StringBuffer(20 * messageObjects.length);
        Object[] objects = messageObjects;
        int length = messageObjects.length;

        for (int index = 0; index < length; ++index) {
            Object obj = objects[index];
            sb.append(obj);
        }

        return sb.toString();
    }

}
