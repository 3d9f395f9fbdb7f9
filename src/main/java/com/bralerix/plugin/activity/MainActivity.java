/*
 * Shows the theme preview screen and turns its install taps into a keyboard launch. onCreate sets
 * up PreviewThemeView with the launch intent's "source" extra, the screenshot, logo and
 * call-to-action. Both the install button and the preview tap go to onInstallClick. onResume
 * restarts the view's animation and onPause pauses it, so it runs only while the screen is in
 * front.
 */
package com.bralerix.plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import base.common.data.prefs.PrefUtils;

import com.ikeyboard.theme.ambilight.laser.phone10.R;
import com.bralerix.plugin.view.PreviewThemeView;

import sdk.core.util.PackageUtils;

/**
 * The launcher: the theme screen.
 */
public class MainActivity extends Activity {

    private PreviewThemeView themeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        themeView = findViewById(R.id.theme_view);
        // The extra is null when the launch intent carries no "source"; the view gets it as is.
        themeView.setSource(getIntent().getStringExtra("source"));
        themeView.ensureKeyboard();
        themeView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
        themeView.setLogo(R.drawable.ic_launcher);
        themeView.setCta(R.string.cta);
        themeView.setOnInstallListener(this::onInstallClick);
        themeView.setOnPreviewInstallListener(this::onInstallClick);
    }

    /**
     * Applies the theme: opens the user's keyboard app, or the keyboard settings when there is
     * none, and moves the finger on to the wallpaper button.
     */
    private void onInstallClick(View v) {
        // This flag is stored before the keyboard app starts and before restartAnimation below
        // runs.
        PrefUtils.setBoolean(this, "apply_kb", true);
        String keyboard = PackageUtils.getKeyboardPackageName(this);
        // A null package skips the lookup. A keyboard with no launcher activity also gives a null
        // intent. Both cases fall back to the input-method settings.
        Intent intent = keyboard == null ? null : getPackageManager().getLaunchIntentForPackage(keyboard);
        startActivity(intent != null ? intent : new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
        // This runs right after startActivity, while this screen is still in front; onResume runs
        // it again when the user returns.
        themeView.restartAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        themeView.restartAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        themeView.pauseTheme();
    }
}
