package com.jallara;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppStartTest {

    @Test
    public void firstOpenThenBasicOpenAndEndOfSessionReachTheServer() throws Exception {
        TestServer.await("/sdk.config/JallaraAppKeyPlacehold/config.json");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        first.pause().stop();
        String bulk = TestServer.await("POST /api/v6/event/bulk/JallaraAppKeyPlacehold", "\"first_open\"");

        Robolectric.buildActivity(MainActivity.class).setup().pause();
        String later = TestServer.await("POST /api/v6/event/bulk/", "\"basic_open\"");
        assertTrue(later, later.contains("\"end_session\""));
        assertTrue(bulk, !bulk.contains("basic_open"));
    }
}
