/*
 * Unit of sync work; isPriority selects SyncManager's priority or regular queue.
 */
package com.brivovan.sdk.impl.sync;

public interface SyncTask extends Runnable {
    boolean isPriority();
}
