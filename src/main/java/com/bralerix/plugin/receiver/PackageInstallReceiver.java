/*
 * Logs a "package_install" event for each package-added broadcast it receives. register needs
 * addDataScheme("package"): these broadcasts carry a package: URI, and a filter without that
 * scheme would match none of them.
 */
package com.bralerix.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import sdk.core.analytics.Analytics;
import sdk.ui.stats.StatsEvent;

/**
 * Logs "package_install" with the installed package's name, so cross-promotion counts installs.
 */
public class PackageInstallReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        context.registerReceiver(new PackageInstallReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        StatsEvent.Params params = new StatsEvent.Params();
        // For the URI package:com.example.game, the scheme-specific part is com.example.game.
        params.put("package", intent.getData().getSchemeSpecificPart());
        Analytics.logEvent(context, "package_install", context.getPackageName(), params);
    }
}
