/*
 * Checks the App class under Robolectric: its start-up analytics and first-install run, the worker
 * thread, the boot and package receivers, activity tracking, and trimming of Glide's bitmap pool.
 * It also gives the activity tests drainWorker and analyticsLog, so those tests can wait for
 * background work and then assert on logged events by substring.
 */
package com.bralerix.plugin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import base.common.data.prefs.PrefUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import sdk.ui.helper.utils.ActivityTracker;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Robolectric creates the manifest's application before each test, so the cast holds and
     * App.onCreate has already run.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    /** Waits until the worker thread has run what was posted to it before. */
    public static void drainWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // This relies on the worker running tasks in the order they were posted, so the count
        // reaches zero only after the earlier tasks. The 5 s limit turns a stuck worker into a
        // failure.
        App.runOnWorker(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** What the analytics stand-in wrote to the Android log, a line each. */
    public static String analyticsLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    @Test
    public void firstLaunchLogsAppLaunchAndRunsFirstInstallOnlyOnce() throws Exception {
        String log = analyticsLog();
        String pkg = app.getPackageName();
        assertTrue(log, log.contains("event app_launch " + pkg + " {name=Keyboard Theme, app_version=30, kbd_version=0}"));
        assertTrue(log, log.contains("event first_install " + pkg + " {keyboard=null}"));
        // The test expects the stored last_version to keep the second onCreate below from logging
        // app_launch or first_install again.
        assertEquals(30, PrefUtils.getInt(app, "last_version", 0));

        // Draining first stops worker tasks from the first onCreate from logging into the cleared
        // log.
        drainWorker();
        ShadowLog.clear();
        app.onCreate();
        log = analyticsLog();
        assertTrue(log, log.contains("event app_start " + pkg + " null"));
        assertFalse(log, log.contains("app_launch"));
        assertFalse(log, log.contains("first_install"));
    }

    @Test
    public void runOnWorkerRunsOnTheWorkerThreadAndIgnoresNull() throws Exception {
        // A null task must neither throw nor stop the worker; the latch below shows that later
        // tasks still run.
        App.runOnWorker(null);
        AtomicReference<String> thread = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        App.runOnWorker(() -> {
            thread.set(Thread.currentThread().getName());
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("Worker", thread.get());
    }

    @Test
    public void bootClearsApplyKbOnlyWhenNoKeyboardIsSet() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.kbd/.Ime");
        PrefUtils.setBoolean(app, "apply_kb", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver is registered at runtime, so the broadcast reaches it only when the main
        // looper idles. AppManager writes the flag on the worker, which is drained before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        drainWorker();
        assertTrue(PrefUtils.getBoolean(app, "apply_kb"));

        // Clearing the setting leaves no keyboard package, so the second boot stores false.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        drainWorker();
        assertFalse(PrefUtils.getBoolean(app, "apply_kb"));
    }

    @Test
    public void packageInstallIsLogged() {
        // The package: URI matches the data-scheme filter that PackageInstallReceiver.register
        // sets.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(analyticsLog().contains("event package_install " + app.getPackageName() + " {package=com.example.game}"));
    }

    @Test
    public void activitiesAreTrackedWhileTheyLive() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        // The private static list is read by reflection; create is expected to add the activity
        // and destroy to remove it.
        List<Activity> tracked = ReflectionHelpers.getStaticField(ActivityTracker.class, "activities");
        assertTrue(tracked.contains(controller.get()));
        controller.destroy();
        assertFalse(tracked.contains(controller.get()));
    }

    @Test
    public void lowMemoryAndTrimEmptyGlidesBitmapPool() {
        BitmapPool pool = Glide.get(app).getBitmapPool();
        pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        app.onLowMemory();
        assertNull(pool.get(8, 8, Bitmap.Config.ARGB_8888));

        pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNull(pool.get(8, 8, Bitmap.Config.ARGB_8888));
    }
}
