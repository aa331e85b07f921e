package G;

import android.app.Activity;

public final class b_2 {
    public static void i(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 2001);
    }

    public static boolean k(Activity activity) {
        return activity.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS);
    }
}
