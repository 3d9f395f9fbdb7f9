package sdk.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Stand-in for the SDK's package helper, which no registry serves: a working replacement.
 */
public class PackageUtils {

    /** The package of the user's current keyboard ("pkg/.Service" gives "pkg"), null when none is set. */
    public static String getKeyboardPackageName(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        return TextUtils.isEmpty(id) ? null : id.split("/")[0];
    }

    public static int getAppVersionCode(Context context) {
        return getPackageVersionCode(context, context.getPackageName());
    }

    /** 0 when the package is null or not installed. */
    public static int getPackageVersionCode(Context context, String packageName) {
        if (packageName == null) {
            return 0;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
