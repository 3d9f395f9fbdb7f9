/*
 * Drives MainActivity under Robolectric and checks the guide finger, the install and preview
 * intents, the blurred backdrop, the wallpaper button and the keyboard preview animation. Each
 * test gets an activity set up with the "source" extra "push" after the worker thread has drained.
 * Each test also waits for the backdrop image, so no image load spills into the next test. Timed
 * checks step the paused main looper with idleFor, so the 400 ms key presses and the finger's
 * ripple advance exactly. Private fields such as rippleRadius are read by reflection.
 */
package com.bralerix.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import base.common.data.prefs.PrefUtils;

import com.bralerix.plugin.manager.AppTest;
import com.bralerix.plugin.view.PreviewThemeView;
import com.bralerix.plugin.view.RippleTextView;
import com.ikeyboard.theme.ambilight.laser.phone10.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // AppManager's start runs first, as it does at the app's start.
        AppTest.drainWorker();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("source", "push")).setup();
        activity = controller.get();
        awaitBackdrop(activity);
    }

    /**
     * Idles the main looper until Glide has loaded the screenshot and the blurred copy is shown.
     * Each test waits, so that no load is left pending for the next one.
     */
    static ImageView awaitBackdrop(Activity activity) throws InterruptedException {
        ImageView blur = activity.findViewById(R.id.iv_bg_blur);
        // Gives up after 100 rounds, about 5 s of real sleep, and returns the view even if it is
        // still empty, so the callers' assertions fail.
        for (int i = 0; i < 100 && blur.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Real time lets loads that finish off the main thread post their results before the
            // next idle.
            Thread.sleep(50);
        }
        return blur;
    }

    /** The finger's top, in its parent, is the button's middle. */
    private void assertFingerOn(int buttonId) {
        View finger = activity.findViewById(R.id.finger);
        View button = activity.findViewById(buttonId);
        // The loop adds the tops of the button and each ancestor below the finger's parent, moving
        // the half height into the parent's coordinates. For example, a 120 px button at top 40 in
        // a row at top 800 gives 60 + 40 + 800 = 900.
        int middle = button.getHeight() / 2;
        for (View v = button; v != finger.getParent(); v = (View) v.getParent()) {
            middle += v.getTop();
        }
        assertEquals(View.VISIBLE, finger.getVisibility());
        assertEquals(middle, finger.getTop());
    }

    @Test
    public void fingerMovesFromInstallToWallpaperAndBack() {
        assertFingerOn(R.id.install);

        activity.findViewById(R.id.install).performClick();
        assertTrue(PrefUtils.getBoolean(activity, "apply_kb"));
        // No keyboard is set in this environment, so the launch falls back to the input-method
        // settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Idling runs whatever the click posted before the finger is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFingerOn(R.id.setAsWallpaperTV);

        // Once the wallpaper is set too, the guide starts over at install.
        PrefUtils.setBoolean(activity, "apply_wallpaper", true);
        // Going through pause and onResume is expected to pick up the new preference, move the
        // finger back and clear "apply_wallpaper".
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFingerOn(R.id.install);
        assertFalse(PrefUtils.getBoolean(activity, "apply_wallpaper"));
    }

    @Test
    public void previewClickOpensTheUsersKeyboardApp() {
        // The keyboard package is taken from this secure setting. With a launcher filter
        // registered below for the same package, MainActivity gets a launch intent instead of the
        // settings fallback.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.kbd/.Ime");
        ComponentName keyboardApp = new ComponentName("com.example.kbd", "com.example.kbd.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(keyboardApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(keyboardApp, launcher);

        activity.findViewById(R.id.rlPreview).performClick();
        assertEquals(keyboardApp, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void backdropGetsTheBlurredScreenshot() throws Exception {
        Bitmap blurred = ((BitmapDrawable) awaitBackdrop(activity).getDrawable()).getBitmap();
        Drawable screenshot = ((ImageView) activity.findViewById(R.id.keyboard_screenshot)).getDrawable();
        assertNotNull(screenshot);
        // assertNotSame shows that the backdrop holds its own blurred copy, not the screenshot's
        // bitmap. getCurrent unwraps a container drawable to the one it shows.
        assertNotSame(blurred, ((BitmapDrawable) screenshot.getCurrent()).getBitmap());
    }

    @Test
    public void wallpaperButtonOpensTheWallpaperScreen() {
        activity.findViewById(R.id.setAsWallpaperTV).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("push", started.getStringExtra("source"));
        assertTrue(AppTest.analyticsLog().contains("action set_wallpaper_button set_click"));
    }

    @Test
    public void fingerRepeatRipplesItsTarget() {
        RippleTextView install = activity.findViewById(R.id.install);
        // The test expects a ripple to be running by 1100 ms. rippleRadius is above 0 only while a
        // ripple runs, because stopRipple resets it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue((float) ReflectionHelpers.getField(install, "rippleRadius") > 0);
    }

    @Test
    public void fingerRipplesAgainAfterTheViewIsReattached() {
        PreviewThemeView themeView = activity.findViewById(R.id.theme_view);
        // Detaching and reattaching the view, then restarting, checks that the repeating ripple
        // still runs after a detach.
        reattach(themeView);
        themeView.restartAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue((float) ReflectionHelpers.getField(activity.findViewById(R.id.install), "rippleRadius") > 0);
    }

    /**
     * Removes the view and adds it again at the end of the same parent, which runs its detach and
     * attach callbacks; its index may change.
     */
    static void reattach(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
    }

    /** The index of the one pressed key, -1 for none. */
    private static int pressedKey(ViewGroup keyboard) {
        // Counts keys row by row in the same depth-first order KeyboardPreview uses, so the index
        // matches its pressed field. A second pressed key fails the assertEquals.
        int pressed = -1;
        int index = 0;
        for (int r = 0; r < keyboard.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) keyboard.getChildAt(r);
            for (int k = 0; k < row.getChildCount(); k++, index++) {
                if (row.getChildAt(k).isPressed()) {
                    assertEquals(-1, pressed);
                    pressed = index;
                }
            }
        }
        return pressed;
    }

    @Test
    public void keyboardPressesKeysInTurnAndPauseHoldsIt() {
        PreviewThemeView themeView = activity.findViewById(R.id.theme_view);
        // The keyboard is the preview's second child, and its children are the rows of keys.
        ViewGroup keyboard = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.rlPreview)).getChildAt(1);
        // KeyboardPreview's first press comes one KEY_PRESS_TIME, 400 ms, after startAnimation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        int first = pressedKey(keyboard);
        assertTrue(first >= 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Modulo 10 assumes the preview keyboard has ten keys, so key 0 follows key 9.
        assertEquals((first + 1) % 10, pressedKey(keyboard));

        themeView.pauseKeyboard();
        // 2000 ms, five press intervals, pass while the keyboard is hidden and the same key stays
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.INVISIBLE, keyboard.getVisibility());
        assertEquals((first + 1) % 10, pressedKey(keyboard));

        themeView.resumeKeyboard();
        // One 400 ms interval after resuming advances exactly one key, to first + 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        assertEquals((first + 2) % 10, pressedKey(keyboard));
    }
}
