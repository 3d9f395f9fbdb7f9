package com.smartcross.app;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the cross-promotion ad service, which is not rebuilt here: it only logs its start.
 */
public class CrossManager {

    public static void init(Context context) {
        Log.i("CrossManager", "init " + context.getPackageName());
    }
}
