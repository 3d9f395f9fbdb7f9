package sdk.service.core;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the SDK's service manager, which can't be had here: it only logs its start.
 */
public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Log.i("ServiceManager", "init " + context.getPackageName());
    }
}
