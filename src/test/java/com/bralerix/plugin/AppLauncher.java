/*
 * Draws the launcher screen under Robolectric with native graphics, for a visual check rather than
 * an assertion. The launch intent comes from the package manager, so the activity class is taken
 * from the manifest and not named here. The activity is built and set up, and the main looper is
 * advanced in steps while real time passes. The decor view is then drawn into a bitmap that is
 * saved as PNG.
 */
package com.bralerix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does (the App first, then the launcher activity from the manifest) on
 * a 1080x1920 screen, and writes what it shows to target/main.png. Run it with
 * mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException when the manifest's launcher is not an Activity, so
        // the run fails early.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Lets Glide's loads and the blur come in, and the finger move.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Idling advances only the looper's virtual clock, 20 × 50 ms = 1 s of it; the real
            // sleeps give background threads time to post their results.
            Thread.sleep(100);
        }
        View screen = activity.getWindow().getDecorView();
        // The qualifiers 360x640 dp at xxhdpi (3x) give a 1080x1920 pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The theme screen is in " + png.getAbsolutePath());
    }
}
