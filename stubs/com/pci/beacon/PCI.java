/*
 * Stand-in for the TV-attribution beacon service, a device service that cannot run here. It only
 * records each beaconStart call.
 */
package com.pci.beacon;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PCI {
    /** Each started beacon as {id, code}. */
    public static final List<String[]> started = new CopyOnWriteArrayList<>();

    private PCI() {
    }

    public static PCI with(Context context) {
        return new PCI();
    }

    public void beaconStart(String id, String code) {
        started.add(new String[] {id, code});
    }
}
