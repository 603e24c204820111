/*
 * Represents a failed result: onSuccess skips its completion, while onFailure hands the stored
 * cause to its completion. Both return the same instance, so success and failure handlers can be
 * chained in either order.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

/**
 * A failed {@link Result} holding its cause.
 */
public class Error<T> extends Result<T> {

    private final Throwable cause;

    private Error(Throwable cause) {
        this.cause = cause;
    }

    public static <T> Error<T> of(String message) {
        // Wraps the message in a plain Exception, so the completion's cause has that message.
        return new Error<>(new Exception(message));
    }

    public static <T> Error<T> of(Throwable cause) {
        return new Error<>(cause);
    }

    @Override
    public Result<T> onSuccess(Completion<? super T> completion) {
        return this;
    }

    @Override
    public Result<T> onFailure(Completion<? super Throwable> completion) {
        // The completion runs at once on the calling thread, before this returns.
        completion.handle(cause);
        return this;
    }

    @Override
    public boolean isSucceeded() {
        return false;
    }
}
