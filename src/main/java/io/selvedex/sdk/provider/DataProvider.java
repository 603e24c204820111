package io.selvedex.sdk.provider;

import io.selvedex.sdk.session.ProviderInitCallback;

/**
 * A source of data that InitializingState sets up: every provider is created, then each is
 * initialized and reports to its callback.
 */
public interface DataProvider {

    /**
     * No other provider is initialized yet when this runs.
     */
    void create();

    void initialize(ProviderInitCallback callback);
}
