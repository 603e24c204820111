/*
 * Drives the SDK's client-side scheduled push through the facade under Robolectric. Each test
 * schedules notifications, reads them back from the registered list and from storage, and checks
 * the alarms held by the shadow alarm manager. fireAlarms sends every pending alarm's intent and
 * then settles. After that, shown() exposes the notification built for an event id. The @Before
 * step leaves MainActivity resumed with app and OS push enabled, and the foreground-dependent case
 * relies on that.
 */
package com.jallara;

import static com.jallara.PushSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;

import com.igaworks.v2.core.AdBrixRm;

import io.selvedex.sdk.push.DefaultPushStorage;
import io.selvedex.sdk.pushdata.LocalPushSchedule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LocalPushTest {

    @Before
    public void launchWithPushOn() throws Exception {
        // setup() takes the activity through to resumed, so the app counts as in the foreground
        // while alarms fire.
        Robolectric.buildActivity(MainActivity.class).setup();
        facade().setPushEnable(true);
        facade().updateOsPushEnable(true);
        settle();
    }

    /**
     * Schedules a big-text push 60 s ahead whose title includes the id, so event 21 is titled
     * "Reminder 21"; alwaysShown is passed straight to the facade.
     */
    static void scheduleBigText(int eventId, boolean alwaysShown) {
        AdBrixRm.BigTextPushProperties push = new AdBrixRm.BigTextPushProperties();
        push.setEventId(eventId);
        push.setSecond(60);
        push.setTitle("Reminder " + eventId);
        push.setContentText("Your cart");
        push.setBigText("Your cart is waiting");
        facade().setBigTextClientPushEvent(app(), push, alwaysShown);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires every scheduled alarm, as the alarm manager does when their time comes. */
    static void fireAlarms() throws Exception {
        // The scheduled list is copied first, so the loop walks a fixed snapshot even if sending
        // an alarm changes what is scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms())) {
            alarm.operation.send();
        }
        settle();
    }

    /**
     * Event ids of the registered schedules, in the order the facade returns them.
     */
    private static List<Integer> listed() {
        List<Integer> ids = new ArrayList<>();
        for (LocalPushSchedule schedule : facade().getRegisteredLocalPushNotification()) {
            ids.add(schedule.eventId);
        }
        return ids;
    }

    @Test
    public void localPushesAreScheduledListedAndShownWhenTheirAlarmFires() throws Exception {
        long now = System.currentTimeMillis();
        scheduleBigText(21, true);
        AdBrixRm.BigPicturePushProperties picture = new AdBrixRm.BigPicturePushProperties();
        picture.setEventId(22);
        picture.setSecond(120);
        picture.setTitle("New arrivals");
        picture.setResourceId(R.drawable.ic_launcher);
        facade().setBigPictureClientPushEvent(app(), picture, true);
        // Shown only while the app is not in the foreground, and it is.
        scheduleBigText(23, false);

        assertEquals(List.of(21, 22, 23), listed());
        // The schedules are also persisted: the default instance's push storage holds all three.
        assertEquals(3, new DefaultPushStorage(app(), "default_instance").getPushEventList().length());
        // Event 21 fires after 60 s and event 22 after 120 s, so the earliest alarm is 21's; the
        // upper bound leaves 10 s for the time spent scheduling.
        long at = alarms().peekNextScheduledAlarm().triggerAtTime;
        assertTrue(at >= now + 60_000 && at < now + 70_000);

        fireAlarms();
        Notification bigText = shown(21);
        assertEquals(Notification.BigTextStyle.class.getName(), bigText.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Reminder 21", bigText.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your cart is waiting", bigText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Notification.BigPictureStyle.class.getName(), shown(22).extras.getString(Notification.EXTRA_TEMPLATE));
        // Event 23's alarm fired too, yet nothing was shown for it; the empty list below shows
        // that every fired schedule leaves the list either way.
        assertNull(shown(23));
        assertEquals(List.of(), listed());
    }

    @Test
    public void cancellingDropsOneSeveralOrAllSchedulesWithTheirAlarms() throws Exception {
        // Six schedules, 31 to 36, each with its own alarm.
        for (int id = 31; id <= 36; id++) {
            scheduleBigText(id, true);
        }
        facade().cancelClientPushEvent(app(), 31);
        assertEquals(List.of(32, 33, 34, 35, 36), listed());
        facade().cancelClientPushEvent(app(), new int[] {32, 34});
        assertEquals(List.of(33, 35, 36), listed());
        // One alarm remains for each schedule still listed: 33, 35 and 36.
        assertEquals(3, alarms().getScheduledAlarms().size());

        facade().cancelClientPushEventAll(app());
        assertEquals(List.of(), listed());
        assertEquals(0, alarms().getScheduledAlarms().size());
    }
}
