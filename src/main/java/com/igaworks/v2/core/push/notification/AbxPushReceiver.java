package com.igaworks.v2.core.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.AbxFacade;
import io.selvedex.sdk.push.PushController;
import io.selvedex.sdk.remotepush.BigPicturePushModel;
import io.selvedex.sdk.remotepush.BigTextPushModel;

import org.json.JSONObject;

/**
 * Receives the pushes the SDK sends to itself: remote pushes passed on by onMessageReceived, local
 * pushes from their alarm, and the push-open intents of a tapped notification. Does nothing until
 * a facade is set on the PushController.
 */
public class AbxPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast that arrives before a facade is set is dropped, not kept for later.
        AbxFacade facade = PushController.getInstance().facade;
        if (facade == null) {
            AbxLog.d("AbxPushReceiver : facade is not set", true);
            return;
        }

        String action = intent.getAction();

        // Both the FCM action and the older C2DM action carry remote pushes.
        if ("com.google.android.fcm.intent.RECEIVE".equals(action)
                || "com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            // Messages on these actions that PushController does not take for SDK pushes are
            // ignored.
            if (PushController.getInstance().isPushIntent(intent)) {
                // The raw abx:gf:fcm payload is stored before the notification is shown.
                facade.insertPushData(intent.getExtras().getString("abx:gf:fcm"));
                facade.showNotification(context, intent);
            }
        } else if ("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE".equals(action)) {
            // The alarm has fired, so the push is no longer scheduled, whether it is shown or not.
            removeLocalPush(facade, intent);

            // The removal above has already run, even for an intent that turns out not to be an
            // SDK push.
            if (!PushController.getInstance().isPushIntent(intent)) {
                return;
            }
            // Without alwaysIsShown a local push is shown only while the app is not in the
            // foreground.
            if (!intent.getBooleanExtra("alwaysIsShown", true) && facade.isForeground()) {
                AbxLog.d("local push is not shown : app is in the foreground", true);
                return;
            }
            // Reached when alwaysIsShown is true or missing (a missing extra counts as true), or
            // when the app is not in the foreground.
            facade.showNotification(context, intent);
        } else if ("com.igaworks.v2.core.pushServiceImplement.LOCAL_PUSH_OPEN_CLICKED".equals(action)
                || "com.igaworks.v2.core.pushServiceImplement.REMOTE_PUSH_OPEN_CLICKED".equals(action)) {
            // Local and remote opens take the same path; processPushOpen tells them apart by the
            // intent.
            facade.processPushOpen(intent);
        }
    }

    /**
     * The id comes from bigPictureProperties for BIG_PICTURE_STYLE and from bigPushProperties for
     * any other or missing style. A missing extra or bad JSON is logged, and the receive goes on.
     */
    private void removeLocalPush(AbxFacade facade, Intent intent) {
        try {
            int eventId;
            if ("BIG_PICTURE_STYLE".equals(intent.getStringExtra("style"))) {
                eventId = new BigPicturePushModel().setFromJSONObject(
                        new JSONObject(intent.getStringExtra("bigPictureProperties"))).getEventId();
            } else {
                eventId = new BigTextPushModel().setFromJSONObject(
                        new JSONObject(intent.getStringExtra("bigPushProperties"))).getEventId();
            }
            facade.pushBridge.pushDao.removeLocalPush(eventId);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }
}
