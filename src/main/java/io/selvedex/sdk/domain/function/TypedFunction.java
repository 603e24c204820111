package io.selvedex.sdk.domain.function;

/**
 * Maps one value to another and names the exception the mapping may throw; used by
 * {@link io.selvedex.sdk.core.ValueChain#mapTyped}.
 */
@FunctionalInterface
public interface TypedFunction<A, B, X extends Exception> {
    /**
     * X only lets a lambda throw a checked exception. mapTyped catches every Exception regardless.
     */
    B apply(A value) throws X;
}
