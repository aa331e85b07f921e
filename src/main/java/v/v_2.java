package v;

import android.app.NotificationManager;
import android.content.Context;

public final class v_2 {
    private final Context context;

    public v_2(Context context) {
        this.context = context;
    }

    public boolean a() {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }
}
