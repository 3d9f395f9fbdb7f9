/*
 * Holds a process-wide instance, created on first use, whose start clears the "apply_kb"
 * preference when no keyboard package is reported. The check and the write run on App's worker
 * thread, not the caller's. BootReceiver calls start after boot, and the tests drain the worker
 * before they read the flag.
 */
package com.bralerix.plugin.manager;

import android.content.Context;

import base.common.data.prefs.PrefUtils;

import sdk.core.util.PackageUtils;

/**
 * Keeps the theme guide in step with the device.
 */
public class AppManager {

    private static AppManager instance;

    /**
     * Synchronized, so two threads calling it for the first time get the same instance.
     */
    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * Without a keyboard the theme cannot be applied: when none is set, "apply_kb" is stored as
     * false on the worker thread, so the theme screen's finger goes back to the install button.
     */
    public void start() {
        App.runOnWorker(new Runnable() {
            @Override
            public void run() {
                Context context = App.getAppContext();
                if (PackageUtils.getKeyboardPackageName(context) == null) {
                    PrefUtils.setBoolean(context, "apply_kb", false);
                }
            }
        });
    }
}
