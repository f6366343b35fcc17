/* Stand-in for the zxing QR scanner activity (camera scanner, not available here): an empty activity the app can start. */
package com.zxing;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
