/*
 * A RelativeLayout that shows a keyboard screenshot over a blurred copy of a wallpaper, an install
 * button and an animated finger hint. After inflation it finds its child views and starts loading:
 * the wallpaper drawable is written to a JPEG in external files storage, Glide decodes it into the
 * screenshot view, and the same bitmap is blurred on a background thread and posted to the
 * background view. On the first layout the preview is shifted down and the finger animator is
 * created. Each repeat of that animator fires a ripple on the install button at the finger's
 * position. The attached flag, set by the window callbacks, gates the asynchronous blur result.
 */
package com.bralerix.plugin.view;

import app.image.core.utils.BitmapUtils;
import app.image.core.utils.BlurUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.ambilight.laser.phone10.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plugin install view
 */
public class WallpaperInstallView extends RelativeLayout {

    /**
     * Child views found by id in onFinishInflate; they stay null until then, which the public
     * setters check for.
     */
    private ImageView blurBackground;
    private TextView installDescription;
    private ImageView screenshot;
    private RippleTextView installButton;
    private RelativeLayout previewLayout;
    private ImageView fingerHint;

    /**
     * Created by the first updateFingerAnimation and reused afterwards; cancelled on pause and
     * detach, and started again by restartFingerAnimation.
     */
    private ValueAnimator fingerAnimator;
    /**
     * Non-null only while registered on fingerAnimator; detach removes it and sets it to null so
     * that bindRipple builds a new one.
     */
    private RippleTrailListener rippleListener;
    /**
     * Written on the main thread by the window callbacks, and read from the blur thread and the
     * Glide callback to skip work after detach.
     */
    private boolean attached;
    /**
     * Makes onLayout run the preview shift and finger setup once rather than on every layout pass.
     */
    private boolean previewPositioned;


    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reuses the existing listener when there is one, so repeated calls add no second listener to
     * the animator; swapping the target stops the old target's ripple. fingerAnimator must already
     * exist.
     */
    private void bindRipple(RippleTextView rippleTextView) {
        if (rippleListener != null) {
            rippleListener.setRippleTarget(rippleTextView);
        } else {
            rippleListener = new RippleTrailListener(rippleTextView, fingerHint);
            // The listener moves the ripple to the finger on every animator repeat.
            fingerAnimator.addListener(rippleListener);
        }
    }

    /**
     * A one-off single-thread executor keeps the blur off the main thread. shutdown right after
     * execute lets the queued task finish and then ends the thread. attached is checked before
     * posting and again inside the posted runnable, because the view may detach in between. A
     * failed blur is dropped, leaving the background unchanged.
     */
    private void applyBlur(final Bitmap wallpaper) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = BlurUtils.blur(wallpaper, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached)
                                    blurBackground.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        });
        executor.shutdown();
    }

    private ValueAnimator createFingerAnimator(View fingerHintView, int distance, int duration) {
        // Both axes go from 0 to -distance, so the finger moves diagonally up and to the left. With
        // RESTART it jumps back to the start each cycle, which is when the ripple fires.
        PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, -distance);
        PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -distance);
        // ObjectAnimator writes the translations straight to the view, so no update listener is
        // needed.
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(fingerHintView, holderX, holderY);
        animator.setDuration(duration);
        // Infinite repeats keep it running until cancel; every restart triggers onAnimationRepeat.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);

        return animator;
    }

    /**
     * Looks up a drawable named "wallpaper" in the given package at runtime. It falls back to the
     * bundled keyboard_background when the lookup returns ID_NULL or throws.
     */
    private int findWallpaperResource(Resources resources, String packageName) {
        try {
            int resId = resources.getIdentifier("wallpaper", "drawable", packageName);
            if (resId != Resources.ID_NULL) {
                return resId;
            }
        } catch (Exception e) {

        }
        return R.drawable.keyboard_background;
    }

    /**
     * Decodes the wallpaper resource and saves it as wallpaper.jpg in the external files
     * directory. It returns null when that directory is unavailable, saving fails or anything
     * throws, and loadWallpaperBlur passes that null straight to Glide.
     */
    private File saveWallpaperFile(Context context) {
        try {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir == null)
                return null;

            Resources resources = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resources, findWallpaperResource(resources, context.getPackageName()));
            File file = new File(externalFilesDir, "wallpaper.jpg");
            if (BitmapUtils.saveBitmap(bitmap, file)) {
                return file;
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Anchors the finger below the description, three quarters across the width, and down by the
     * button's top margin plus half its height. For example, a width of 1080 gives a left margin
     * of 810, and a top margin of 40 with a height of 120 gives 100. It needs a measured width, so
     * it runs from onLayout or later.
     */
    private void updateFingerAnimation() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fingerHint.getLayoutParams();
        RippleTextView rippleTextView = installButton;

        layoutParams.addRule(RelativeLayout.BELOW, R.id.description);
        ViewGroup.MarginLayoutParams rippleLayoutParams = (ViewGroup.MarginLayoutParams) rippleTextView.getLayoutParams();

        int fingerLeftMargin = getWidth() * 3 / 4;
        int fingerTopMargin = rippleLayoutParams.topMargin + rippleLayoutParams.height / 2;

        layoutParams.setMargins(fingerLeftMargin, fingerTopMargin, 0, 0);
        fingerHint.setLayoutParams(layoutParams);
        fingerHint.setVisibility(View.VISIBLE);

        if (fingerAnimator == null) {
            // The distance scales with screen height using integer division: a 1920 px screen
            // gives 1920*8/1080 = 14 px. The listener is bound before start so the first repeat
            // already has a target.
            int translation = (getResources().getDisplayMetrics().heightPixels * 8) / 1080;
            fingerAnimator = createFingerAnimator(fingerHint, translation, 1000);
            bindRipple(rippleTextView);
            fingerAnimator.start();
        } else {
            bindRipple(rippleTextView);
        }
    }

    private void centerPreview() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        // Moves the preview down by half the space below the button's bottom. For example, a
        // height of 1600 with a bottom of 1200 gives 200. If the bottom overflows, say 1800, the
        // scroll view scrolls by the 200 px excess and the margin becomes 0 instead of negative.
        int topMargin = (getHeight() - installButton.getBottom()) / 2;
        if (topMargin < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installButton.getBottom() - getHeight());
            topMargin = 0;
        }

        layoutParams.topMargin = topMargin;
        previewLayout.setLayoutParams(layoutParams);
    }

    public void cancelFingerAnimation() {
        if (fingerAnimator != null) {
            // Cancelling keeps the animator and listener, so restartFingerAnimation can start it
            // again.
            fingerAnimator.cancel();
        }
    }

    public void layoutPreview() {
        // Runs the same work that onLayout does once, for callers that need to redo it.
        centerPreview();
        updateFingerAnimation();
    }

    public void pauseAnimation() {
        cancelFingerAnimation();
    }

    public void resumeAnimation() {
        restartFingerAnimation();
    }

    /**
     * Glide loads the saved file into the screenshot view. Both callbacks return false, so Glide
     * still handles the result itself. When the bitmap is ready, it is passed to applyBlur only
     * while the view is attached.
     */
    public void loadWallpaperBlur() {
        Glide.with(getContext())
                .load(saveWallpaperFile(getContext()))
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            applyBlur(resource);
                        }
                        return false;
                    }
                })
                .into(screenshot);
    }

    public void restartFingerAnimation() {
        // Re-places the finger and rebinds the listener, which re-creates it after a detach.
        // Cancel followed by start resets the animation to its first frame; if the animator was
        // just created here, it is simply restarted.
        updateFingerAnimation();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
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
        // Cleared first so that a pending blur post sees the detached state.
        attached = false;

        // Clearing both views drops the listener's references, and setRippleTarget(null) stops any
        // running ripple. The listener comes off the animator, so a later start adds a fresh one.
        if (rippleListener != null) {
            fingerAnimator.removeListener(rippleListener);
            rippleListener.setTrailView(null);
            rippleListener.setRippleTarget(null);
            rippleListener = null;
        }

        if (fingerHint != null) {
            // clearAnimation only affects view animations; the property animator is cancelled
            // separately below.
            fingerHint.clearAnimation();
        }

        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        blurBackground = findViewById(R.id.iv_bg_blur);
        installDescription = findViewById(R.id.description);
        screenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        fingerHint = findViewById(R.id.finger);
        // Loading starts before attachment; onResourceReady skips the blur if the view is not yet
        // attached.
        loadWallpaperBlur();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!previewPositioned) {
            layoutPreview();
            previewPositioned = true;
        }
    }

    public void setInstallDescription(CharSequence installNote) {
        // Null or empty text leaves the description as it was, visible or hidden.
        if (installDescription != null && !TextUtils.isEmpty(installNote)) {
            installDescription.setText(installNote);
            installDescription.setVisibility(View.VISIBLE);
        }
    }

    public void setOnInstallListener(OnClickListener listener) {
        // A null listener is ignored, so this setter cannot clear an existing listener.
        if (listener == null)
            return;

        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener listener) {
        if (listener == null)
            return;

        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

    /**
     * On each animator repeat, gives the finger's position in the button's coordinates by
     * subtracting the button's left and top from the finger's. Both positions are relative to
     * their parents. For example, a finger left of 810 and a button left of 60 start the ripple at
     * x 750.
     */
    public static class RippleTrailListener extends AnimatorListenerAdapter {

        RippleTextView rippleTarget;
        ImageView trailView;

        public RippleTrailListener(RippleTextView rippleTextView, ImageView trailView) {
            this.rippleTarget = rippleTextView;
            this.trailView = trailView;
        }

        public void setTrailView(ImageView trailView) {
            this.trailView = trailView;
        }

        public void setRippleTarget(RippleTextView rippleTarget) {
            // The previous target's ripple is stopped before replacing it; null is accepted as the
            // new target.
            if (this.rippleTarget != null) {
                this.rippleTarget.stopRipple();
            }
            this.rippleTarget = rippleTarget;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            rippleTarget.startRipple(trailView.getLeft() - rippleTarget.getLeft(), trailView.getTop() - rippleTarget.getTop());
        }
    }


}
