package sdk.core.util;

import android.util.Log;

/**
 * Stand-in for the SDK's set-up, which can't be had here: it only logs the options applied.
 */
public class Setup {

    public static class Options {
        public void apply(boolean debug) {
            Log.i("Setup", "apply debug=" + debug);
        }
    }
}
