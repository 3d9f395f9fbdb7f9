/*
 * Animates a keyboard view by pressing its leaf views in a fixed cycle, with the view's own
 * message queue as the timer. The constructor collects every non-ViewGroup descendant as a key, in
 * depth-first order. run releases the current key, presses the next and posts itself again, so
 * each key stays pressed for KEY_PRESS_TIME ms. startAnimation and stopAnimation add and remove
 * that posted callback. pause and resume remember whether it was running, so the cycle goes on
 * from the same key.
 */
package com.bralerix.plugin.keyboard;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The theme's keyboard preview: presses its keys one after another, looping.
 */
public class KeyboardPreview implements Runnable {
    /**
     * Milliseconds between presses, used both for the first delay after startAnimation and for
     * every later step.
     */
    private static final long KEY_PRESS_TIME = 400;

    private final View keyboard;
    private final List<View> keys = new ArrayList<>();
    /** The key that is pressed now, -1 for none. */
    private int pressed = -1;
    /**
     * running is true from startAnimation until stopAnimation; paused keeps, across a pause,
     * whether it was true.
     */
    private boolean running;
    private boolean paused;

    public KeyboardPreview(View keyboard) {
        this.keyboard = keyboard;
        addKeys(keyboard);
    }

    private void addKeys(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addKeys(group.getChildAt(i));
            }
        } else {
            keys.add(view);
        }
    }

    /**
     * Releases the pressed key, presses the next one and comes back after KEY_PRESS_TIME.
     */
    @Override
    public void run() {
        if (pressed >= 0) {
            keys.get(pressed).setPressed(false);
        }
        // Wraps to key 0 after the last one: with 10 keys, 9 becomes (9 + 1) % 10 = 0, and the
        // first run turns -1 into 0. With no leaf views, keys.size() is 0 and this throws
        // ArithmeticException.
        pressed = (pressed + 1) % keys.size();
        keys.get(pressed).setPressed(true);
        keyboard.postDelayed(this, KEY_PRESS_TIME);
    }

    /** Shows the keyboard with no key pressed. */
    public void prepare() {
        reset();
        keyboard.setVisibility(View.VISIBLE);
    }

    public void startAnimation() {
        // Removing the callback first stops a second start from leaving two callbacks queued,
        // which would press keys twice as often.
        keyboard.removeCallbacks(this);
        running = true;
        keyboard.postDelayed(this, KEY_PRESS_TIME);
    }

    /** Stops pressing keys; the pressed key stays pressed. */
    public void stopAnimation() {
        running = false;
        keyboard.removeCallbacks(this);
    }

    /** Releases the pressed key, so the next press is the first key's. */
    public void reset() {
        if (pressed >= 0) {
            keys.get(pressed).setPressed(false);
        }
        pressed = -1;
    }

    /** Hides the keyboard; resume shows it and goes on where a running animation stopped. */
    public void pause() {
        // Read before stopAnimation clears running, so pausing a stopped preview does not start it
        // on resume.
        paused = running;
        stopAnimation();
        keyboard.setVisibility(View.INVISIBLE);
    }

    public void resume() {
        keyboard.setVisibility(View.VISIBLE);
        if (paused) {
            startAnimation();
        }
        // Cleared so a later resume without a pause in between does not start the animation again.
        paused = false;
    }

    /** Ends the animation and lets go of the pressed key; startAnimation starts it again. */
    public void release() {
        stopAnimation();
        reset();
    }
}
