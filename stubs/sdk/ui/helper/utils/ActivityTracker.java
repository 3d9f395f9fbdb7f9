package sdk.ui.helper.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK's activity tracker, which no registry serves: keeps the activities that
 * live.
 */
public class ActivityTracker {
    private static final List<Activity> activities = new ArrayList<>();

    public static void add(Activity activity) {
        activities.add(activity);
    }

    /** The SDK's per-activity set-up has nothing to do here. */
    public static void setup(Activity activity) {
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }
}
