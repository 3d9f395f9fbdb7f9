/*
 * Application entry point that, when the process starts, initializes analytics and the service
 * managers, logs a launch event, registers the boot and package receivers, and runs first-install
 * handling when no version is stored. It owns one lazily started "Worker" HandlerThread, which
 * other code reaches through runOnWorker or getWorkerHandler. It keeps a static reference to
 * itself for getAppContext. Activity creation and destruction feed ActivityTracker, and
 * memory-pressure callbacks are passed on to Glide's cache.
 */
package com.bralerix.plugin.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import base.common.data.prefs.PrefUtils;

import com.bumptech.glide.Glide;
import com.ikeyboard.theme.ambilight.laser.phone10.R;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.FirstInstallHandler;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.smartcross.app.CrossManager;

import sdk.core.analytics.Analytics;
import sdk.core.util.PackageUtils;
import sdk.core.util.Setup;
import sdk.service.core.ServiceManager;
import sdk.ui.helper.utils.ActivityTracker;
import sdk.ui.stats.StatsEvent;

public class App extends MultiDexApplication {


    /**
     * Assigned in onCreate, so getAppContext returns null if it is called before the application
     * object has been created.
     */
    private static App instance;

    private static HandlerThread workerThread;
    private static Handler workerHandler;

    /**
     * Null tasks are dropped. Tasks go onto the single worker looper, so they run one at a time in
     * the order they were posted. A fresh thread is used only if no handler comes back.
     */
    public static void runOnWorker(Runnable r) {
        if (r == null)
            return;

        Handler h = getWorkerHandler();
        if (h != null) {
            h.post(r);
        } else {
            new Thread(r).start();
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Synchronized so that callers racing on first use create only one thread, and every later
     * call returns the same handler. The thread is started before its looper is read, because a
     * HandlerThread that has not been started gives no looper.
     */
    public static synchronized Handler getWorkerHandler() {
        if (workerThread == null) {
            workerThread = new HandlerThread("Worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        return workerHandler;
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Adding on create and removing on destroy keeps the tracker holding only
                // activities that are still alive.
                ActivityTracker.add(activity);
                ActivityTracker.setup(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityTracker.remove(activity);
            }
        });
    }

    /**
     * The "app_launch" flag defaults to true, so the first call logs "app_launch" with the app
     * name and both version codes. The flag is then cleared on the worker thread with a blocking
     * commit, and later calls log "app_start" with no parameters.
     */
    public void sendLaunchEvent() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstLaunch = sharedPreferences.getBoolean("app_launch", true);
        if (firstLaunch) {
            String keyboardPackage = PackageUtils.getKeyboardPackageName(this);
            StatsEvent.Params param = new StatsEvent.Params();
            param.put("name", getString(R.string.app_name));
            // Each version code is appended to "" to turn it into a string for the params map.
            param.put("app_version", PackageUtils.getAppVersionCode(this) + "");
            param.put("kbd_version", PackageUtils.getPackageVersionCode(this, keyboardPackage) + "");
            Analytics.logEvent(this, "app_launch", getPackageName(), param);
            App.runOnWorker(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    sharedPreferences.edit().putBoolean("app_launch", false).commit();
                }
            });
        } else {
            Analytics.logEvent(this, "app_start", getPackageName(), null);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getAppContext returns this object during the rest of startup.
        instance = this;
        new Setup.Options().apply(false);

        // Starts the worker now, ahead of sendLaunchEvent, which posts its preference write to it.
        getWorkerHandler();

        // Analytics is initialized before sendLaunchEvent logs through it.
        Analytics.init(this, "YOUR_APP_KEY", "YOUR_APP_SECRET");

        CrossManager.init(getApplicationContext());
        ServiceManager.getInstance().init(getApplicationContext());
        AppManager.getInstance().start();

        sendLaunchEvent();

        BootReceiver.register(this);
        PackageInstallReceiver.register(this);

        // A stored value of 0, the default when the key is missing, is treated as a first install.
        // Example: a fresh install reads 0, runs FirstInstallHandler and stores 30; the next start
        // reads 30 and neither branch acts.
        int version = PrefUtils.getInt(this, "last_version", 0);
        if (version == 0) {
            new FirstInstallHandler(this).handle();
        }

        if (30 != version) {
            PrefUtils.setInt(this, "last_version", 30);
        }

        registerLifecycleCallbacks();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops Glide's in-memory image cache when the system reports low memory.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the trim level through so that Glide shrinks its caches to match.
        Glide.get(this).trimMemory(level);
    }
}
