package io.selvedex.sdk.core;

import io.selvedex.sdk.component.AbxLog;

/**
 * Writes reported errors and warnings to the log.
 */
public class DefaultLifecycleHandler implements LifecycleHandler {

    @Override
    public void reportError(String message) {
        // The message is logged with the calling thread's name in front.
        AbxLog.e(message, true);
    }

    @Override
    public void reportWarning(String message) {
        AbxLog.w(message, true);
    }
}
