package io.selvedex.sdk.function;

/**
 * Maps one value to another; used by {@link io.selvedex.sdk.core.ValueChain#map}.
 */
@FunctionalInterface
public interface ObjectMapper<A, B> {
    /**
     * May throw any exception; the caller of apply decides how a failure is handled.
     */
    B apply(A value) throws Exception;
}
