package com.brivovan.toothtag.ng;

import android.app.Activity;

/**
 * The launcher activity that NFCReceiverActivity hands off to.
 */
public class MainActivity extends Activity {
}
