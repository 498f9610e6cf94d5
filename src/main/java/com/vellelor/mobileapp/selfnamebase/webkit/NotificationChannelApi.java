package com.vellelor.mobileapp.selfnamebase.webkit;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * NotificationChannel exists only from API 26, so callers must check SDK_INT >= O first, as
 * NotificationHelper does.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public final class NotificationChannelApi {
    public static NotificationChannel create(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
