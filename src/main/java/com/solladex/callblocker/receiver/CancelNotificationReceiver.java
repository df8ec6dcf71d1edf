/*
 * Dismisses a posted notification by the id in the intent's "notification_id" extra, which the
 * block prompt's cancel action in CallReceiver sets to BlockNotificationId.
 */
package com.solladex.callblocker.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CancelNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //Cancel the notification
        int notificationId = intent.getIntExtra("notification_id", 0);
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the extra, the id falls back to 0, so this cancels notification 0 rather than
        // failing.
        manager.cancel(notificationId);
    }
}
