package com.jallara;

import io.selvedex.sdk.core.StateHolder;
import io.selvedex.sdk.push.DefaultPushStorage;
import io.selvedex.sdk.push.PushController;

import org.robolectric.Shadows;

/**
 * The app as Android starts it, pointed at the server stand-in through the manifest's
 * SelvedexServerUrl meta-data. The SDK's process-wide objects left by an earlier test are dropped
 * first, as a new process would have none.
 */
public class TestApp extends MainApplication {
    @Override
    public void onCreate() {
        // SDK singletons outlive an app in the same JVM, so without this the second test's app
        // would reuse the first test's controller, storage and schedule.
        PushController.instance = null;
        DefaultPushStorage.instance = null;
        StateHolder.Holder.INSTANCE.cancelSchedule();
        try {
            Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName())
                    .applicationInfo.metaData.putString("SelvedexServerUrl", TestServer.url());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The meta-data already holds this server's URL when the parent's onCreate runs.
        super.onCreate();
    }
}
