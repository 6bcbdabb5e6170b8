/*
 * Stand-in for the Android support library's ActivityCompat (support-v4), which can't be had here:
 * it inherits checkSelfPermission, the one member the SDK calls, from the ContextCompat stand-in.
 */
package android.support.v4.app;

import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
}
