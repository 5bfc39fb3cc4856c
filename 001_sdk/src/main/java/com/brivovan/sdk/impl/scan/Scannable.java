/*
 * Contract between ScanManager and a scanner: the manager reads isEnabled and isScanning, calls
 * start from a background task and calls stop on removal or shutdown.
 */
package com.brivovan.sdk.impl.scan;

public interface Scannable
{

  public abstract void addListener(ScanListener listener);

  public abstract boolean canScan();

  public abstract void prepare();

  public abstract boolean isEnabled();

  public abstract boolean isScanning();

  public abstract void release();

  public abstract void reset();

  public abstract boolean start();

  public abstract boolean stop();
}
