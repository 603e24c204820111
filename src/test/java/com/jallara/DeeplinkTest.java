/*
 * Follows deeplinks from a VIEW intent to a deeplink_open event on the server and to the facade's
 * deeplink observers. It covers a launch, an intent handed to an app that is already running,
 * repeated links, and the deferred deeplink of a first open. settle submits a latch countdown to
 * the ordered background queue and waits for it, so it returns only after everything submitted
 * before it has run. That lets the tests read observer lists directly instead of polling them.
 */
package com.jallara;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.configuration.AbxFacade;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.preference.PreferenceKey;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DeeplinkTest {

    private static AbxFacade facade() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).facade;
    }

    /** Waits until the commands submitted so far have run. */
    private static void settle() throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        facade().runInBackGroundInOrder(ran::countDown);
        // The ten-second bound turns a stuck queue into a failed assertion rather than a hung
        // test.
        assertTrue(ran.await(10, SECONDS));
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void viewIntentLaunchTracksDeeplinkOpenAndNotifiesObservers() throws Exception {
        List<String> posted = new CopyOnWriteArrayList<>();
        // The observer is added before any activity exists, so nothing posted during launch is
        // missed.
        facade().addObserverToDeeplinkPostingObservable(posted::add);
        Robolectric.buildActivity(MainActivity.class).setup().pause();

        String link = "jallara://item?deeplink_id=dl-launch&item=shoe";
        Robolectric.buildActivity(MainActivity.class, view(link)).setup().pause();
        // The bulk is found by its deeplink_id, and the link's other query parameter, item,
        // travels as an event parameter.
        String bulk = TestServer.await("\"deeplink_open\"", "dl-launch");
        assertTrue(bulk, bulk.contains("\"item\":\"shoe\""));
        // Observers receive the full link string, once.
        assertEquals(List.of(link), posted);
    }

    @Test
    public void deeplinkWithIntentOfARunningAppTracksDeeplinkOpen() throws Exception {
        List<String> posted = new CopyOnWriteArrayList<>();
        facade().addObserverToDeeplinkPostingObservable(posted::add);
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the start work finish before the link reaches the running app.
        settle();

        String link = "jallara://item?deeplink_id=dl-new-intent";
        facade().deeplinkWithIntent(view(link));
        running.pause();
        TestServer.await("\"deeplink_open\"", "dl-new-intent");

        // The app hands its own launch intent over in onCreate: the resume does not track it again.
        String faq = "jallarashop://help/faq?topic=returns";
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class, view(faq)).create();
        // This faq link has no deeplink_id, yet it is still posted to observers, and the list ends
        // with just one copy of it.
        facade().deeplinkWithIntent(launched.get().getIntent());
        launched.start().resume().pause();
        settle();
        assertEquals(List.of(link, faq), posted);
    }

    @Test
    public void aDeeplinkIsTrackedOnceAcrossResumesAndRelaunches() throws Exception {
        List<String> posted = new CopyOnWriteArrayList<>();
        facade().addObserverToDeeplinkPostingObservable(posted::add);
        Robolectric.buildActivity(MainActivity.class).setup().pause();

        String plain = "jallara://item?ref=resumed";
        // A link without a deeplink_id is posted on launch and is not posted again by a pause and
        // resume of the same activity.
        Robolectric.buildActivity(MainActivity.class, view(plain)).setup().pause().resume();
        String tagged = "jallara://item?deeplink_id=dl-once";
        Robolectric.buildActivity(MainActivity.class, view(tagged)).setup();
        // A second launch with the same deeplink_id posts nothing more.
        Robolectric.buildActivity(MainActivity.class, view(tagged)).setup();
        settle();
        assertEquals(List.of(plain, tagged), posted);
    }

    @Test
    public void deferredDeeplinkOfFirstOpenReachesItsObservers() throws Exception {
        List<String> posted = new CopyOnWriteArrayList<>();
        CountDownLatch received = new CountDownLatch(1);
        facade().addObserverToDeferredDeeplinkPostingObservable(link -> {
            posted.add(link);
            received.countDown();
        });
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();

        // The ADID stored in the controller's registry is what the deferred-deeplink request has
        // to name.
        String adid = ((SdkController) facade().controller).dataRegistry.getString(PreferenceKey.STRING_ADID, null);
        TestServer.await("GET /api/v6/deferred-deeplink/JallaraAppKeyPlacehold?", "adid=" + adid);
        // The deferred link arrives through the deferred observer, not the ordinary deeplink one.
        assertTrue(received.await(10, SECONDS));
        assertEquals("jallara://promo?deeplink_id=d1", posted.get(0));
    }
}
