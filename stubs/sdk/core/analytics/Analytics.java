package sdk.core.analytics;

import android.content.Context;
import android.util.Log;

import sdk.ui.stats.StatsEvent;

/**
 * Stand-in for the SDK's analytics service, which can't be had here: every call is written to the
 * Android log under the tag "Analytics", with its parameters, so a run can read what was logged.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void init(Context context, String appKey, String appSecret) {
        Log.i(TAG, "init " + appKey);
    }

    public static void logEvent(Context context, String event, String packageName, StatsEvent.Params params) {
        Log.i(TAG, "event " + event + " " + packageName + " " + params);
    }

    public static void logAction(Context context, String action, String label) {
        Log.i(TAG, "action " + action + " " + label);
    }
}
