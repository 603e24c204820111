package io.selvedex.sdk.core;

/**
 * Receives the errors and warnings that components report while they run.
 */
public interface LifecycleHandler {

    /**
     * Takes a message only, with no exception, so any cause belongs in the text.
     */
    void reportError(String message);

    void reportWarning(String message);
}
