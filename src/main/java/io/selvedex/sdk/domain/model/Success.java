/*
 * Wraps a value so handlers can be chained: onSuccess hands the value to its completion at once,
 * onFailure does nothing, and both return this same instance.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

/**
 * A successful {@link Result} holding its value.
 */
public class Success<T> extends Result<T> {

    private final T value;

    private Success(T value) {
        this.value = value;
    }

    public static <T> Success<T> of(T value) {
        return new Success<>(value);
    }

    /**
     * Used for calls that have no value to return; each call makes a new Empty.
     */
    public static Success<Empty> empty() {
        return new Success<>(new Empty());
    }

    @Override
    public Result<T> onSuccess(Completion<? super T> completion) {
        completion.handle(value);
        return this;
    }

    @Override
    public Result<T> onFailure(Completion<? super Throwable> completion) {
        return this;
    }

    @Override
    public boolean isSucceeded() {
        return true;
    }
}
