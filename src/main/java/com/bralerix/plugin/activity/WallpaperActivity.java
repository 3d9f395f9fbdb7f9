/*
 * Applies the theme's wallpaper image from a preview screen. The image is read from wallpaper.jpg
 * in the app's external files directory, and both the install button and the preview tap go
 * through onInstallClick. The "apply_wallpaper" flag is stored only after WallpaperManager has
 * taken the stream; then the event is logged with the launch intent's source and the screen
 * finishes. onResume and onPause keep the view's animation running only while the screen is
 * visible.
 */
package com.bralerix.plugin.activity;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import base.common.data.prefs.PrefUtils;

import com.ikeyboard.theme.ambilight.laser.phone10.R;
import com.bralerix.plugin.view.WallpaperInstallView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import sdk.core.analytics.Analytics;
import sdk.ui.stats.StatsEvent;

/**
 * The wallpaper screen, opened from the theme screen's "set as wallpaper" button.
 */
public class WallpaperActivity extends Activity {

    private WallpaperInstallView wallpaperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);
        wallpaperView = findViewById(R.id.wallpaper_view);
        wallpaperView.setOnInstallListener(this::onInstallClick);
        wallpaperView.setOnPreviewInstallListener(this::onInstallClick);
    }

    /**
     * Sets the saved wallpaper.jpg as the device wallpaper and finishes. When the file can't be
     * read the user is told so and the screen stays.
     */
    private void onInstallClick(View v) {
        // try-with-resources closes the stream whether setStream succeeds or throws. A missing
        // file raises FileNotFoundException, an IOException, so it also ends in the catch.
        try (InputStream in = new FileInputStream(new File(getExternalFilesDir(null), "wallpaper.jpg"))) {
            WallpaperManager.getInstance(this).setStream(in);
        } catch (IOException e) {
            Toast.makeText(this, R.string.wallpaper_failed, Toast.LENGTH_SHORT).show();
            // Returning here leaves the flag unset, logs nothing and keeps the screen open, as
            // installWithoutTheFileToldAndStays checks.
            return;
        }
        PrefUtils.setBoolean(this, "apply_wallpaper", true);
        StatsEvent.Params params = new StatsEvent.Params();
        // A null extra is passed as is; with "push" in the intent, the tests see {source=push} in
        // the log.
        params.put("source", getIntent().getStringExtra("source"));
        Analytics.logEvent(this, "set_wallpaper", getPackageName(), params);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wallpaperView.resumeAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wallpaperView.pauseAnimation();
    }
}
