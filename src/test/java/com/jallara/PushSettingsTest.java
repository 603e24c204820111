/*
 * Checks the facade's push settings: each setter's value must read back, be applied to the Android
 * notification channel and shape a notification received afterwards. The second test counts
 * set_push events in the bulk uploads to show that only changes of the registration id or the push
 * flag are logged.
 */
package com.jallara;

import static com.jallara.PushSteps.*;
import static org.junit.Assert.*;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;

import com.igaworks.v2.core.AdBrixRm;

import io.selvedex.sdk.configuration.AbxFacade;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PushSettingsTest {

    @Test
    public void settingsAreStoredAndTheNotificationIsBuiltWithThem() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        AbxFacade facade = facade();
        // Records every value the OS-push observable emits; after a single
        // updateOsPushEnable(true) it must hold exactly [true].
        List<Boolean> osPush = new CopyOnWriteArrayList<>();
        facade.addObserverToOsPushEnableObservable(osPush::add);

        facade.setPushEnable(true);
        facade.updateOsPushEnable(true);
        facade.setNotificationOption(app(), Notification.PRIORITY_HIGH, Notification.VISIBILITY_PUBLIC);
        facade.setPushIconStyle(app(), "ic_launcher", "ic_launcher", AdBrixRm.PushColor.RED);
        // The channel is set through both overloads, with and without a context, using the same
        // values.
        facade.setNotificationChannel(app(), "Offers", "Offers of the week", NotificationManager.IMPORTANCE_HIGH, true);
        facade.setNotificationChannel("Offers", "Offers of the week", NotificationManager.IMPORTANCE_HIGH, true);
        // Stacking on and title-for-stacking off, matching the getUseStacking and
        // getUseTitleforStacking checks below.
        facade.setStackingNotificationOption(true, false, "t", "c", "bt", "s");
        facade.setStopPopUpFlag(true);
        settle();

        assertEquals(List.of(true), osPush);
        assertTrue(facade.getPushEnable() && facade.getOsPushEnable());
        assertEquals("Offers", facade.getNotificationChannelName());
        assertEquals("Offers of the week", facade.getNotificationChannelDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, facade.getImportance());
        // The vibrate flag passed as true reads back as 1.
        assertEquals(1, facade.getNotificationChannelVibrate());
        assertTrue(facade.getUseStacking() && !facade.getUseTitleforStacking());
        assertTrue(facade.getStopPopUpFlag());
        // The channel the SDK created under its fixed id carries the name, importance and
        // vibration set above.
        NotificationChannel channel = notifications().getNotificationChannel("com.igaworks.v2.core.pushservice");
        assertEquals("Offers", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());

        receive(41, "\"custom_alert\":{\"en\":{\"title\":\"Sale\",\"body\":\"Today only\"}}");
        Notification shown = shown(41);
        assertEquals("com.igaworks.v2.core.pushservice", shown.getChannelId());
        assertEquals(Notification.PRIORITY_HIGH, shown.priority);
        assertEquals(Notification.VISIBILITY_PUBLIC, shown.visibility);
        assertEquals(Color.RED, shown.color);
        // The "ic_launcher" name given to setPushIconStyle resolves to the app's
        // R.drawable.ic_launcher.
        assertEquals(R.drawable.ic_launcher, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
    }

    @Test
    public void setPushIsLoggedOnlyWhenTheRegistrationIdOrPushEnableChanges() throws Exception {
        // As an app does from its start or its token callback, before any activity is resumed.
        String token = UUID.randomUUID().toString();
        // The token is random so that requests left by other tests cannot match the count below.
        facade().setRegistrationID(token + "-old");
        facade().setRegistrationID(token + "-old");
        facade().setRegistrationID(token);
        facade().setPushEnable(true);
        facade().setPushEnable(true);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertEquals(token, facade().getRegistrationID());

        // Pausing leaves the app in the background before the upload holding set_push is awaited.
        activity.pause();
        TestServer.await("/api/v6/event/bulk/", "\"registration_id\":\"" + token + "\"", "\"set_push\"");
        int setPush = 0;
        for (String request : TestServer.requests) {
            // The prefix match has no closing quote, so it takes requests for both token and
            // token-old.
            if (request.contains("\"registration_id\":\"" + token)) {
                // split with limit -1 keeps trailing empty parts, so parts minus one is the number
                // of occurrences even when a request ends with set_push.
                setPush += request.split("\"set_push\"", -1).length - 1;
            }
        }
        // Three set_push events: setting the old id, changing to the new id and enabling push; the
        // repeated old id and the second setPushEnable(true) add none.
        assertEquals(3, setPush);
    }
}
