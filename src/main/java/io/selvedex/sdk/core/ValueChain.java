package io.selvedex.sdk.core;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.function.TypedFunction;
import io.selvedex.sdk.function.ObjectMapper;
import io.selvedex.sdk.functional.ObjectSupplier;

/**
 * Holds a value that may be missing and passes it through a chain of steps. A supplier or mapper
 * that throws, or returns null, leaves the chain empty, and every later step is skipped.
 */
public class ValueChain<T> {

    /** The held value; null when the chain is empty. */
    public T value;

    /**
     * Private, so chains come only from of() or from the steps below.
     */
    private ValueChain(T value) {
        this.value = value;
    }

    /**
     * Only Exception is caught. An Error thrown by the supplier reaches the caller.
     */
    public static <T> ValueChain<T> of(ObjectSupplier<T> supplier) {
        try {
            return new ValueChain<>(supplier.get());
        } catch (Exception e) {
            return new ValueChain<>(null);
        }
    }

    /**
     * A present value mapped to null cannot be told apart from a failed step.
     */
    public <R> ValueChain<R> map(ObjectMapper<? super T, ? extends R> mapper) {
        if (value == null) {
            return new ValueChain<>(null);
        }
        try {
            return new ValueChain<>(mapper.apply(value));
        } catch (Exception e) {
            return new ValueChain<>(null);
        }
    }

    /**
     * Same as map, for a function that declares a checked exception.
     */
    public <R> ValueChain<R> mapTyped(TypedFunction<? super T, ? extends R, ?> function) {
        if (value == null) {
            return new ValueChain<>(null);
        }
        try {
            return new ValueChain<>(function.apply(value));
        } catch (Exception e) {
            return new ValueChain<>(null);
        }
    }

    /** Gives the value to the observer if it is present; returns this chain. */
    public ValueChain<T> ifPresent(IObserver<? super T> observer) {
        // Exceptions from the observer are not caught, unlike in map, and reach the caller.
        if (value != null) {
            observer.update(value);
        }
        return this;
    }

    /**
     * other is evaluated even when the value is present. orElseGet defers a costly default.
     */
    public T orElse(T other) {
        return value != null ? value : other;
    }

    /** Returns the value, or else what the supplier gives (null if the supplier throws). */
    public T orElseGet(ObjectSupplier<? extends T> supplier) {
        if (value != null) {
            return value;
        }
        try {
            return supplier.get();
        } catch (Exception e) {
            return null;
        }
    }
}
