package io.selvedex.sdk.pushutils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.igaworks.v2.core.push.notification.AbxPushReceiver;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.helper.AndroidHelper;
import io.selvedex.sdk.push.NotificationData;

public class PushScheduler {

    /**
     * Cancels the alarm of a local push and drops it from the stored list. The PendingIntent is
     * rebuilt as AbxFacade schedules it (same action, receiver and request code), so it matches
     * the scheduled one; extras play no part in that match.
     */
    public static void cancel(Context context, int eventId, NotificationData bridge) {
        Intent intent = new Intent("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE");
        intent.setClass(context, AbxPushReceiver.class);
        // Uses the event id as the request code, as scheduling does, so this PendingIntent matches
        // the scheduled one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, eventId, intent, AndroidHelper.getPendingIntentFlags(context));

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel stops the alarm; PendingIntent.cancel then invalidates the token, so
        // it cannot be sent again.
        am.cancel(pendingIntent);
        pendingIntent.cancel();

        // Removed from the list even when no alarm was pending.
        bridge.pushDao.removeLocalPush(eventId);
        AbxLog.d("local push is cancelled. eventId : " + eventId, true);
    }
}
