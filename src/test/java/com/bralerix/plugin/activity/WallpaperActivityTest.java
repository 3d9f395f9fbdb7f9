/*
 * Drives WallpaperActivity under Robolectric with "source" set to "push", waiting for the backdrop
 * image in setup as MainActivityTest does. The tests check four things: the wallpaper file is
 * written and shown with the finger on install; the finger's ripple survives a reattach; install
 * sets the wallpaper, stores "apply_wallpaper", logs and finishes; and with the file deleted, the
 * failure toast shows and nothing changes.
 */
package com.bralerix.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import base.common.data.prefs.PrefUtils;

import com.bralerix.plugin.manager.AppTest;
import com.bralerix.plugin.view.WallpaperInstallView;
import com.ikeyboard.theme.ambilight.laser.phone10.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {

    private WallpaperActivity activity;
    private File wallpaper;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(WallpaperActivity.class, new Intent().putExtra("source", "push")).setup().get();
        // The same path that onInstallClick reads; setting up the screen is expected to have
        // written it.
        wallpaper = new File(activity.getExternalFilesDir(null), "wallpaper.jpg");
        MainActivityTest.awaitBackdrop(activity);
    }

    @Test
    public void savesAndShowsTheWallpaperWithFingerOnInstall() throws Exception {
        assertTrue(wallpaper.length() > 0);
        assertNotNull(((ImageView) activity.findViewById(R.id.keyboard_screenshot)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_bg_blur)).getDrawable());

        View finger = activity.findViewById(R.id.finger);
        View install = activity.findViewById(R.id.install);
        assertEquals(View.VISIBLE, finger.getVisibility());
        // Unlike assertFingerOn in MainActivityTest, this uses install's own top, so it holds only
        // while the finger and install share a parent.
        assertEquals(install.getTop() + install.getHeight() / 2, finger.getTop());
    }

    @Test
    public void fingerRipplesInstallAgainAfterTheViewIsReattached() {
        WallpaperInstallView wallpaperView = activity.findViewById(R.id.wallpaper_view);
        MainActivityTest.reattach(wallpaperView);
        wallpaperView.resumeAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue((float) ReflectionHelpers.getField(activity.findViewById(R.id.install), "rippleRadius") > 0);
    }

    @Test
    public void installSetsTheWallpaperAndFinishes() {
        activity.findViewById(R.id.install).performClick();
        // A non-null system bitmap in the shadow shows that setStream was reached with the file's
        // contents.
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(PrefUtils.getBoolean(activity, "apply_wallpaper"));
        assertTrue(AppTest.analyticsLog().contains("event set_wallpaper " + activity.getPackageName() + " {source=push}"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installWithoutTheFileToldAndStays() {
        // delete returning true confirms the file existed, so the toast below comes from the
        // failed read alone.
        assertTrue(wallpaper.delete());
        // The preview tap goes through the same onInstallClick as the install button.
        activity.findViewById(R.id.rlPreview).performClick();
        assertEquals(activity.getString(R.string.wallpaper_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertFalse(PrefUtils.getBoolean(activity, "apply_wallpaper"));
        assertFalse(activity.isFinishing());
    }
}
