/*
 * Callback that receives each finished scan's deduplicated device list as a copy.
 */
package com.brivovan.sdk.impl.scan;

import java.util.List;

public interface ScanListener
{
  public abstract void onResults(List results);
}
