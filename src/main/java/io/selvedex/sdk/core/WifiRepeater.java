package io.selvedex.sdk.core;

import android.content.Context;

import com.pci.beacon.PCI;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the TV-attribution beacon going while Wi-Fi is connected: from startRepeat until
 * cancelRepeat it starts the beacon with the stored DFN id once a minute, while TV attribution is
 * switched on.
 */
public class WifiRepeater {

    public final DataRegistry dataRegistry;
    public final Context context;

    private Timer timer;

    public WifiRepeater(DataRegistry dataRegistry, Context context) {
        this.dataRegistry = dataRegistry;
        this.context = context;
    }

    /**
     * Does nothing while a repeat runs.
     */
    public synchronized void startRepeat() {
        if (timer != null) {
            return;
        }
        timer = new Timer(true);
        // The first run is at once, then every 60000 ms (one minute). Daemon thread, so it never
        // keeps the process alive.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startBeacon();
            }
        }, 0L, 60000L);
    }

    public synchronized void cancelRepeat() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void startBeacon() {
        String dfnId = dataRegistry.getString(PreferenceKey.STRING_DFN_ID, null);
        // Read on every tick, so a changed DFN id or flag applies from the next run. The class
        // check comes first because touching a missing class throws NoClassDefFoundError, which
        // the catch below does not take.
        if (CommonUtils.isNullOrEmpty(dfnId)
                || dataRegistry.getLong(PreferenceKey.LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE, 0L) != 1
                || !CommonUtils.hasClass("com.pci.beacon.PCI")) {
            return;
        }
        // An exception would end the timer thread, so it is only logged.
        try {
            PCI.with(context).beaconStart(dfnId, "1004");
        } catch (Exception e) {
            AbxLog.w(e, true);
        }
    }
}
