package com.vellelor.mobileapp.selfnamebase.webkit;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * NotificationChannel exists only from API 26, so callers must check SDK_INT >= O first, as
 * NotificationHelper does. init() does nothing.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public final class NotificationChannelApi {
    public static void init() {
    }

    public static NotificationChannel create(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
