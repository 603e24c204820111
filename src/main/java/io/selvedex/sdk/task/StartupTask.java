package io.selvedex.sdk.task;

import io.selvedex.sdk.core.InAppMessageAutoFetchTracker;
import io.selvedex.sdk.repository.ConfigStore;

public class StartupTask {

    public ConfigStore repository;

    public StartupTask(ConfigStore repository) {
        this.repository = repository;
    }

    /**
     * Registers the Wi-Fi callback, which keeps the TV-attribution beacon going while Wi-Fi is
     * connected, and fetches the in-app messages, whose result goes to the auto-fetch observers.
     * Always returns null.
     */
    public Void execute() {
        repository.registerWifiCallback();
        // Each fetch result goes to the single shared tracker, so observers registered with it get
        // the outcome.
        repository.inAppMessageApiConnection(InAppMessageAutoFetchTracker.Holder.INSTANCE::track);

        return null;
    }
}
