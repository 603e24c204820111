package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

/**
 * The outcome of a call: a {@link Success} with a value or an {@link Error} with its cause. The
 * handlers run at once, on the calling thread, and return this result so they can be chained.
 */
public abstract class Result<T> {

    /** Runs the completion with the value if this is a success. */
    public abstract Result<T> onSuccess(Completion<? super T> completion);

    /** Runs the completion with the cause if this is an error. */
    public abstract Result<T> onFailure(Completion<? super Throwable> completion);

    /** Runs the runnable on either outcome. */
    public Result<T> onComplete(Runnable runnable) {
        // No check of the outcome here: a success and an error both run the runnable once, and the
        // same result is returned.
        runnable.run();
        return this;
    }

    public abstract boolean isSucceeded();
}
