package com.jallara;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import io.selvedex.sdk.configuration.AbxFacade;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** The steps the push tests share: the app's facade, a received remote push, waiting for the SDK. */
final class PushSteps {
    private PushSteps() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static AbxFacade facade() {
        return ((MainApplication) app()).facade;
    }

    /** Delivers pending broadcasts, then waits until the SDK's command thread has run what they queued. */
    static void settle() throws InterruptedException {
        // Runs the main looper first, so pending broadcasts have queued their commands before the
        // latch task is submitted.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        facade().runInBackGroundWithoutOrder(done::countDown);
        assertTrue("the SDK's command thread is stuck", done.await(10, TimeUnit.SECONDS));
    }

    /** A push from the SDK's server, with its tracking keys and the given alert part, as FCM hands it over. */
    static void receive(int notificationId, String alertPart) throws InterruptedException {
        Bundle message = new Bundle();
        message.putString("from", "1234567890");
        // alertPart is spliced into the JSON as is. It must be one or more members with no leading
        // or trailing comma.
        message.putString("abx:gf:fcm", "{\"notification_id\":" + notificationId
                + ",\"abx:gf:campaign_id\":\"camp-" + notificationId + "\",\"abx:gf:campaign_revision_no\":3"
                + ",\"abx:gf:step_id\":\"step-1\",\"abx:gf:cycle_time\":\"2024-05-01\"," + alertPart + "}");
        facade().onMessageReceived(app(), new RemoteMessage(message));
        // Settles so the notification is posted before the caller looks for it.
        settle();
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification shown under this id, or null. */
    static Notification shown(int id) {
        // Returns null when nothing was posted under this id.
        return shadowOf(notifications()).getNotification(id);
    }
}
