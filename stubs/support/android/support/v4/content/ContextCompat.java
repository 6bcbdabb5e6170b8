/*
 * Stand-in for the Android support library's ContextCompat (support-v4), which can't be had here:
 * only checkSelfPermission, the one member the SDK calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    /**
     * This stub has no null check, unlike the support library, which throws
     * IllegalArgumentException for a null permission.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
