/*
 * Shows an install screen for a keyboard theme: a screenshot with a blurred copy behind it, an
 * icon, a description, call-to-action text, an install button the host wires up, and a button that
 * opens WallpaperActivity. Child views are looked up in onFinishInflate. The host calls
 * ensureKeyboard to inflate the live KeyboardPreview, and the first layout pass runs
 * refreshPreview, which prepares the keyboard, positions the preview and starts its animation. The
 * attached flag, true between window attach and detach, gates the background blur and the Glide
 * callbacks so that no result lands on a detached view. The other public keyboard methods pass
 * pause, resume and restart requests to the preview and do nothing until it exists.
 */
package com.bralerix.plugin.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.ambilight.laser.phone10.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.KeyboardPreview;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sdk.core.analytics.Analytics;
import app.image.core.utils.BlurUtils;

public class PreviewInstallView extends RelativeLayout {
    private ImageView screenshot;
    private ImageView blurImage;
    private RippleTextView installButton;
    private ImageView iconView;

    private TextView description;
    private TextView ctaButton;

    private KeyboardPreview themeKeyboard;

    /**
     * Passed as the "source" extra when the wallpaper screen is opened.
     */
    private String source;

    private View installContainer;
    private RelativeLayout previewLayout;

    private RippleTextView setAsWallpaperButton;

    private boolean attached;
    /**
     * Makes refreshPreview run only on the first layout pass, not on every relayout.
     */
    private boolean initialized;

    public PreviewInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call gets its own single-thread executor, which is shut down right after the task is
     * queued so its thread ends when the blur finishes. The blur at radius 25 runs off the UI
     * thread and the result is posted back. attached is checked before posting and again on the UI
     * thread, because the view can detach in between. Any failure is ignored, and the background
     * stays as it was.
     */
    private void blurAndShow(final Bitmap bitmap) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurred = BlurUtils.blur(bitmap, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurImage.setImageBitmap(blurred);
                                }
                            }
                        });
                    }
                } catch (Exception ignore) {
                }
            }
        });
        executorService.shutdown();
    }

    /**
     * The click is logged every time, but the activity opens only while the view is attached and
     * visible. It is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK, and
     * any failure to start it is ignored.
     */
    private void onWallpaperClick(View v) {
        Analytics.logAction(App.getAppContext(), "set_wallpaper_button", "set_click");
        if (attached && isShown()) {
            try {
                Intent intent = new Intent();
                intent.setClass(getContext(), WallpaperActivity.class);
                intent.putExtra("source", source);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(intent);
            } catch (Exception ignore) {
            }
        }
    }

    // Push the preview down by half the space left below the install area; scroll when there is none.
    private void adjustPreviewMargin() {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        // Example: a view height of 1920 and an install-area bottom of 1500 give a margin of 210.
        // A bottom of 2100 gives -90, so the scroll view moves to 180 and the margin becomes 0.
        int margin = (getHeight() - installContainer.getBottom()) / 2;
        if (margin < 0) {
            final ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            margin = 0;
        }
        params.topMargin = margin;
        previewLayout.setLayoutParams(params);
    }

    /**
     * Stops the animation without resetting it; restartKeyboard also resets the preview to its
     * start.
     */
    public void pauseKeyboard() {
        if (themeKeyboard != null) {
            themeKeyboard.stopAnimation();
        }
    }

    public void restartKeyboard() {
        if (themeKeyboard != null) {
            themeKeyboard.stopAnimation();
            themeKeyboard.reset();
        }
    }

    /**
     * The null check keeps the stub from being inflated twice, since a ViewStub leaves the
     * hierarchy once it is inflated.
     */
    public void ensureKeyboard() {
        if (themeKeyboard == null) {
            ViewStub viewStub = findViewById(R.id.theme_preview);
            View keyboard = viewStub.inflate();
            themeKeyboard = new KeyboardPreview(keyboard);
        }
    }

    /**
     * Called from the first onLayout, once sizes are known. If ensureKeyboard has not run yet,
     * only the margin is adjusted and no keyboard animation starts.
     */
    public void refreshPreview() {
        if (themeKeyboard != null) {
            themeKeyboard.prepare();
        }

        adjustPreviewMargin();
        if (themeKeyboard != null) {
            themeKeyboard.startAnimation();
        }
    }

    /**
     * showKeyboard and hideKeyboard map to the preview's resume and pause, which are separate from
     * its start and stop animation calls.
     */
    public void showKeyboard() {
        if (themeKeyboard != null) {
            themeKeyboard.resume();
        }
    }

    public void hideKeyboard() {
        if (themeKeyboard != null) {
            themeKeyboard.pause();
        }
    }

    /**
     * Starts the animation again without the reset that restartKeyboard does.
     */
    public void resumeKeyboard() {
        if (themeKeyboard != null) {
            themeKeyboard.startAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared first so that pending blur results and Glide callbacks stop touching this view.
        attached = false;

        if (themeKeyboard != null) {
            themeKeyboard.stopAnimation();
            // The keyboard is released but themeKeyboard keeps its reference, so ensureKeyboard
            // will not inflate a new one.
            themeKeyboard.release();
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Of the setters below, setCta, setInstallDescription and setOnInstallListener tolerate a
        // missing child; neither setLogo overload checks for one.
        blurImage = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        screenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        iconView = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);
        // swallow clicks so they do not reach the views below
        findViewById(R.id.blockView).setOnClickListener((v) -> {
        });

        setAsWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        setAsWallpaperButton.setOnClickListener(this::onWallpaperClick);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super.onLayout runs first so that the child bounds read by adjustPreviewMargin are
        // already set.
        super.onLayout(changed, l, t, r, b);
        if (!initialized) {
            refreshPreview();
            initialized = true;
        }
    }

    public void setCta(int id) {
        if (ctaButton != null) {
            ctaButton.setText(id);
        }
    }

    public void setInstallDescription(CharSequence desc) {
        // Null or empty text is ignored, which leaves the description's text and visibility
        // unchanged.
        if (description != null && !TextUtils.isEmpty(desc)) {
            description.setText(desc);
            description.setVisibility(VISIBLE);
        }
    }

    public void setKeyboardScreenshotImageUrl(String url) {
        // Loads the screenshot as a bitmap, and on success the same bitmap is blurred into the
        // background. Both callbacks return false, so Glide still puts the image into the view or
        // handles the failure itself.
        Glide.with(getContext())
                .load(url)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurAndShow(resource);
                        }
                        return false;
                    }
                })
                .into(screenshot);
    }

    public void setKeyboardScreenshotRes(int res) {
        // Same flow as the URL overload, for a drawable resource id.
        Glide.with(getContext())
                .load(res)
                .asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurAndShow(resource);
                        }
                        return false;
                    }
                })
                .into(screenshot);
    }

    public void setLogo(int res) {
        iconView.setImageResource(res);
    }

    public void setOnInstallListener(View.OnClickListener listener) {
        // A null listener is ignored, so any earlier listener stays in place.
        if (listener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLogo(String url) {
        // Adds padding around a remote icon. setLogo(int) never resets it, so padding set here
        // stays if a resource logo is set later.
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        iconView.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(url).into(iconView);
    }

    public void setCta(String cta) {
        if (ctaButton != null) {
            ctaButton.setText(cta);
        }
    }
}
