/*
 * Logs one "first_install" analytics event naming the package that PackageUtils reports as the
 * user's keyboard. In the tests it runs once per install and records {keyboard=null} when no
 * keyboard is set.
 */
package com.bralerix.plugin.receiver;

import android.content.Context;

import sdk.core.analytics.Analytics;
import sdk.core.util.PackageUtils;
import sdk.ui.stats.StatsEvent;

/**
 * Runs once, on the app's first start after install.
 */
public class FirstInstallHandler {

    private final Context context;

    public FirstInstallHandler(Context context) {
        this.context = context;
    }

    /**
     * Logs "first_install" with the user's keyboard package.
     */
    public void handle() {
        StatsEvent.Params params = new StatsEvent.Params();
        params.put("keyboard", PackageUtils.getKeyboardPackageName(context));
        Analytics.logEvent(context, "first_install", context.getPackageName(), params);
    }
}
