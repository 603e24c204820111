package io.selvedex.sdk.core;

/**
 * A module that drops its state when the SDK is disabled.
 */
public interface Resettable {

    /**
     * Called for each module in ModuleRegistry.resettables when the SDK is disabled.
     */
    void reset();
}
