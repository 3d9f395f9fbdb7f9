/*
 * Runs AppManager.start again when a boot-completed broadcast arrives. register attaches a new
 * receiver to the given context at runtime, and onReceive ignores the intent it gets.
 */
package com.bralerix.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralerix.plugin.manager.AppManager;

/**
 * Starts AppManager again once the device has booted.
 */
public class BootReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        context.registerReceiver(new BootReceiver(), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppManager.getInstance().start();
    }
}
