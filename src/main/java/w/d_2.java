package w;

import android.content.Context;

public final class d_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
