package io.selvedex.sdk.exception;

/**
 * Thrown when a call needs a part of the SDK that is not initialized yet.
 */
public class NotInitializedException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; the message is always the same.
     */
    public NotInitializedException() {
        super("SDK is not initialized");
    }
}
