/*
 * Install screen for a keyboard theme, like PreviewInstallView, plus an animated finger that
 * points at the button the user should press next. updateFingerPosition picks that button from the
 * description's visibility, the "splash" source and the "apply_kb" and "apply_wallpaper"
 * preferences, places the finger beside it, and starts or retargets one repeating animator. Each
 * repeat of that animator reaches FingerAnimatorListener, which fires a ripple on the chosen
 * button at the finger's position. The first layout pass, wallpaper clicks and restartAnimation
 * all reposition the finger. pauseTheme and window detach cancel the animator, and detach also
 * discards the listener.
 */
package com.bralerix.plugin.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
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

import base.common.data.prefs.PrefUtils;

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

public class PreviewThemeView extends RelativeLayout {
    private ImageView screenshot;
    private ImageView blurImage;
    private RippleTextView installButton;
    private ImageView iconView;
    private ImageView fingerView;
    /**
     * Created once by updateFingerPosition and then reused; pauseTheme and detach cancel it but
     * keep the object.
     */
    private ValueAnimator fingerAnimator;

    private TextView description;
    private TextView ctaButton;

    private KeyboardPreview themeKeyboard;

    private String source;

    private View installContainer;
    private RelativeLayout previewLayout;

    private RippleTextView wallpaperButton;

    /**
     * Only one listener sits on the animator at a time. It is retargeted rather than replaced, and
     * set to null on detach.
     */
    private FingerAnimatorListener rippleListener;
    private boolean attached;
    private boolean initialized;

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reuse swaps the target, and setTarget stops the ripple on the old one. Creating a new
     * listener needs fingerAnimator to exist, which updateFingerPosition ensures by creating it
     * first. After a detach, a fresh listener is added to the same animator.
     */
    private void attachRippleListener(RippleTextView target) {
        if (rippleListener != null) {
            rippleListener.setTarget(target);
        } else {
            rippleListener = new FingerAnimatorListener(target, fingerView);
            fingerAnimator.addListener(rippleListener);
        }
    }

    private void blurAndShow(final Bitmap bitmap) {
        // Same per-call executor as in PreviewInstallView: one task is queued, the executor is
        // shut down, and the result is posted back only while attached; failures leave the
        // background unchanged.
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

    // Moves the view diagonally up and to the left by the given distance, repeating forever.
    private ValueAnimator createFingerAnimator(View target, int distance, int duration) {
        PropertyValuesHolder translateX = PropertyValuesHolder.ofFloat(TRANSLATION_X, 0, -distance);
        PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat(TRANSLATION_Y, 0, -distance);
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, translateX, translateY);
        // Duration is in milliseconds, and the end of every cycle fires onAnimationRepeat on the
        // listeners.
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // RESTART snaps the finger back to its laid-out position at the start of each cycle
        // instead of reversing.
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    /**
     * As in PreviewInstallView, the click is always logged and the screen opens only when the view
     * is attached and visible. The finger is then repositioned from the current preferences.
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
            updateFingerPosition();
        }

    }

    // Places the finger next to the button the user should press next and starts its animation.
    private void updateFingerPosition() {
        // The install button is the default target; only the branch for an unset "apply_wallpaper"
        // picks the wallpaper button.
        RippleTextView target = installButton;
        RelativeLayout.LayoutParams fingerParams;
        // Supplies the margins used to place the finger; the branches below point it at the
        // target's own layout params.
        MarginLayoutParams params = (MarginLayoutParams) target.getLayoutParams();

        // The branches are checked in order: a visible description wins over the "splash" source,
        // which wins over the preferences.
        if (description.getVisibility() == VISIBLE) {
            fingerParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
            // addRule replaces any earlier BELOW anchor, so repeated calls only move the finger's
            // anchor view.
            fingerParams.addRule(RelativeLayout.BELOW, R.id.description);
        } else if ("splash".equals(source)) {
            fingerParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
            fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);

            params = (MarginLayoutParams) installButton.getLayoutParams();
        } else {
            // Keyboard not yet applied: point at install, anchored below the icon.
            if (!PrefUtils.getBoolean(App.getAppContext(), "apply_kb")) {
                target = installButton;
                fingerParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
                fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
                params = (MarginLayoutParams) installButton.getLayoutParams();
            } else if (!PrefUtils.getBoolean(App.getAppContext(), "apply_wallpaper")) {
                // Keyboard applied but wallpaper not: point at the wallpaper button, anchored
                // below the install area.
                target = wallpaperButton;
                params = (MarginLayoutParams) target.getLayoutParams();
                fingerParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
                fingerParams.addRule(RelativeLayout.BELOW, R.id.install_container);
            } else {
                // Both flags set: "apply_wallpaper" is cleared and the finger goes back to
                // install. The next call, with "apply_kb" still set, then points at the wallpaper
                // button.
                PrefUtils.setBoolean(App.getAppContext(), "apply_wallpaper", false);
                target = installButton;
                fingerParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
                fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
                params = (MarginLayoutParams) installButton.getLayoutParams();
            }
        }

        // The left margin is three quarters of the view width, and the top margin is the target's
        // top margin plus half its height. Example: a width of 1080, a topMargin of 40 and a
        // height of 120 give margins of 810 and 100.
        fingerParams.setMargins(getWidth() * 3 / 4, params.topMargin + params.height / 2, 0, 0);
        fingerView.setLayoutParams(fingerParams);
        fingerView.setVisibility(VISIBLE);

        if (fingerAnimator == null) {
            // The press distance scales with screen height at 8 px per 1080 px: a 1920 px screen
            // gives 15360 / 1080 = 14. Multiplying before dividing keeps integer division from
            // turning 8 / 1080 into 0.
            int distance = getResources().getDisplayMetrics().heightPixels * 8 / 1080;
            fingerAnimator = createFingerAnimator(fingerView, distance, 1000);
            attachRippleListener(target);
            fingerAnimator.start();
        } else {
            // Later calls only retarget. If the animator was cancelled, it stays stopped until
            // restartAnimation starts it.
            attachRippleListener(target);
        }
    }

    // Push the preview down by half the space left below the install area; scroll when there is none.
    private void adjustPreviewMargin() {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        // Example: a height of 1920 and a bottom of 1500 give 210; a bottom of 2100 scrolls to 180
        // and sets the margin to 0.
        int margin = (getHeight() - installContainer.getBottom()) / 2;
        if (margin < 0) {
            final ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            margin = 0;
        }

        params.topMargin = margin;
        previewLayout.setLayoutParams(params);
    }

    public void pauseTheme() {
        if (fingerAnimator != null) {
            // Cancel leaves the finger where it is and ends the repeats, so no ripples fire until
            // the animator is started again.
            fingerAnimator.cancel();
        }
        if (themeKeyboard != null) {
            themeKeyboard.stopAnimation();
        }
    }

    public void ensureKeyboard() {
        if (themeKeyboard == null) {
            ViewStub viewStub = findViewById(R.id.theme_preview);
            View keyboard = viewStub.inflate();
            themeKeyboard = new KeyboardPreview(keyboard);
        }
    }

    /**
     * Runs from the first onLayout, so getWidth and the child positions are valid for both the
     * margin and the finger placement. The keyboard steps are skipped until ensureKeyboard has
     * run.
     */
    public void refreshPreview() {
        if (themeKeyboard != null) {
            themeKeyboard.prepare();
        }

        adjustPreviewMargin();

        updateFingerPosition();

        if (themeKeyboard != null) {
            themeKeyboard.startAnimation();
        }
    }

    /**
     * Here pauseKeyboard and resumeKeyboard map to the preview's pause and resume, whereas
     * PreviewInstallView's pauseKeyboard stops the animation.
     */
    public void pauseKeyboard() {
        if (themeKeyboard != null) {
            themeKeyboard.pause();
        }
    }

    public void resumeKeyboard() {
        if (themeKeyboard != null) {
            themeKeyboard.resume();
        }
    }

    public void restartAnimation() {
        // Repositions first so that the restarted cycle ripples the current target.
        updateFingerPosition();

        if (fingerAnimator != null) {
            // Cancel then start restarts the finger cycle from 0, and also revives an animator
            // left cancelled by pauseTheme or detach.
            fingerAnimator.cancel();
            fingerAnimator.start();
        }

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
        // Cleared first so that pending blur results and image callbacks stop touching this view.
        attached = false;

        // setTarget(null) stops the current ripple. The finger reference is dropped before the
        // listener is taken off the animator and discarded.
        if (rippleListener != null) {
            fingerAnimator.removeListener(rippleListener);
            rippleListener.setFinger(null);
            rippleListener.setTarget(null);
            rippleListener = null;
        }

        if (fingerView != null) {
            // clearAnimation affects only view Animations, so the property animator needs the
            // separate cancel below.
            fingerView.clearAnimation();
        }

        if (fingerAnimator != null) {
            // The animator object is kept, so a later restartAnimation can start it again.
            fingerAnimator.cancel();
        }

        if (themeKeyboard != null) {
            themeKeyboard.stopAnimation();
            // The keyboard is released but its reference is kept, so ensureKeyboard will not
            // inflate a new one.
            themeKeyboard.release();
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurImage = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        screenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        iconView = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);
        // Must be found here, because updateFingerPosition uses it on the first layout without a
        // null check.
        fingerView = findViewById(R.id.finger);
        // swallow clicks so they do not reach the views below
        findViewById(R.id.blockView).setOnClickListener((v) -> {
        });

        wallpaperButton = findViewById(R.id.setAsWallpaperTV);
        wallpaperButton.setOnClickListener(this::onWallpaperClick);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super.onLayout runs first so that the sizes read by refreshPreview are set.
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
        if (description != null && !TextUtils.isEmpty(desc)) {
            description.setText(desc);
            description.setVisibility(VISIBLE);
        }
    }

    public void setKeyboardScreenshotImageUrl(String url) {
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
        if (listener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    /**
     * Lets a tap on the preview area act like the install button; null listeners are ignored.
     */
    public void setOnPreviewInstallListener(View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLogo(String url) {
        // Adds padding around a remote icon. setLogo(int) never resets it, so the padding stays if
        // a resource logo is set later.
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        iconView.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(url).into(iconView);
    }

    public void setCta(String cta) {
        if (ctaButton != null) {
            ctaButton.setText(cta);
        }
    }

    // Fires a ripple on the target button each time the finger animation repeats.
    public static class FingerAnimatorListener extends AnimatorListenerAdapter {
        /**
         * The button that gets the ripple; it is null after setTarget(null) on detach.
         */
        RippleTextView target;
        /**
         * The ripple origin is measured from this view; it is cleared on detach.
         */
        ImageView finger;

        public FingerAnimatorListener(RippleTextView target, ImageView finger) {
            this.target = target;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        public void setTarget(RippleTextView target) {
            // Stops the ripple on the current button before switching, so only one button ripples
            // at a time; a null target is accepted.
            if (this.target != null) {
                this.target.stopRipple();
            }
            this.target = target;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // The origin is the difference of the finger's and the button's left and top
            // positions. getLeft and getTop ignore translation, so this is the finger's resting
            // spot. Example: a finger at (810, 300) and a button at (60, 250) give (750, 50). Both
            // fields must be set; detach removes the listener from the animator before nulling
            // them.
            target.startRipple(finger.getLeft() - target.getLeft(), finger.getTop() - target.getTop());
        }
    }
}
