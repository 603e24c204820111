package com.jallara;

import static com.jallara.PushSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RemotePushTest {

    private static String title(int id) {
        // Returns null when nothing is shown, so the refusal tests can assert null.
        return shown(id) == null ? null : shown(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String alert(String title) {
        return "\"custom_alert\":{\"en\":{\"title\":\"" + title + "\"}}";
    }

    @Test
    public void remotePushIsShownInTheDeviceLanguageWithItsStyle() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        facade().setPushEnable(true);
        facade().updateOsPushEnable(true);

        // A push of the app's own backend is not the SDK's: it is ignored, and the SDK's next push still shows.
        Bundle foreign = new Bundle();
        foreign.putString("order_id", "A-1001");
        // This message has no "abx:gf:fcm" key.
        facade().onMessageReceived(app(), new RemoteMessage(foreign));
        settle();
        // Nothing at all is posted for it.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // The device speaks en-US: the "en" text is picked over another language's.
        receive(51, "\"custom_alert\":{\"ko\":{\"title\":\"Annyeong\",\"big_text_body\":\"Ko\"},"
                + "\"en\":{\"title\":\"Hello\",\"body\":\"Short\",\"big_text_body\":\"All the news\"}}");
        // A big_text_body makes it a big text push.
        Notification bigText = shown(51);
        assertEquals(Notification.BigTextStyle.class.getName(), bigText.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Hello", title(51));
        assertEquals("All the news", bigText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // The full language code wins over its two-letter form; an image makes a big picture push.
        receive(52, "\"custom_alert\":{\"en\":{\"title\":\"Short code\"},\"en-US\":{\"title\":\"Full code\","
                + "\"img\":\"" + TestServer.url() + "/images/none.png\"}}");
        // "en-US" is picked although "en" comes first in the JSON.
        assertEquals(Notification.BigPictureStyle.class.getName(), shown(52).extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Full code", title(52));

        // Without the device's language the default alert is shown.
        receive(53, "\"custom_alert\":{\"ko\":{\"title\":\"Annyeong\"}},\"alert\":{\"title\":\"Default\"}");
        // The "ko" text is skipped in favour of the top-level alert.
        assertEquals("Default", title(53));
    }

    @Test
    public void pushIsRefusedWhilePushIsOffOrTheSdkDisabledAndWhenItIsADuplicate() throws Exception {
        // Pushes come while no activity of the app has been opened.
        receive(61, alert("Push off"));
        // Push is off by default, so nothing is shown.
        assertNull(title(61));

        facade().setPushEnable(true);
        receive(62, alert("OS push off"));
        // A push enabled by the app but not yet by the OS setting is still refused.
        assertNull(title(62));

        facade().updateOsPushEnable(true);
        receive(63, alert("First"));
        receive(63, alert("Again"));
        // The same push again, with the same id and campaign keys, is a duplicate. The first stays
        // shown unchanged.
        assertEquals("First", title(63));

        Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is set up first, as this test began without one. After forget-me, pushes
        // are refused.
        facade().gdprForgetMe();
        settle();
        receive(64, alert("Forgotten"));
        assertNull(title(64));
    }
}
