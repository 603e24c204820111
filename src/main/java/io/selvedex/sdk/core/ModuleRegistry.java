package io.selvedex.sdk.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide list of the modules that SdkController.disableSdk resets.
 */
public class ModuleRegistry {

    /**
     * Copy-on-write, so disableSdk can iterate while modules are added or removed.
     */
    public final List<Resettable> resettables = new CopyOnWriteArrayList<>();

    public static class Holder {
        public static final ModuleRegistry INSTANCE = new ModuleRegistry();
    }
}
