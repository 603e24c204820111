package io.selvedex.sdk.session;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.provider.DataProvider;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Told by a {@link DataProvider} whether its initialization worked. A failure clears the flag
 * that InitializingState.initialize reads afterwards.
 */
public class ProviderInitCallback {

    public InitializingState state;
    public DataProvider provider;
    /**
     * Shared by every provider of one initialization. Only onFailure writes it, so it must start
     * true and stays false once any provider fails.
     */
    public AtomicBoolean success;

    public ProviderInitCallback(InitializingState state, DataProvider provider, AtomicBoolean success) {
        this.state = state;
        this.provider = provider;
        this.success = success;
    }

    public void onSuccess() {
        // Success leaves the flag untouched, so it cannot undo another provider's failure.
        AbxLog.d(provider.getClass().getSimpleName() + " is initialized", true);
    }

    public void onFailure(Exception e) {
        AbxLog.e(provider.getClass().getSimpleName() + " failed to initialize", e, true);
        success.set(false);
    }
}
