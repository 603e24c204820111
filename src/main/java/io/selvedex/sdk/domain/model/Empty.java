package io.selvedex.sdk.domain.model;

/**
 * The value of a {@link Result} that carries no data.
 */
public final class Empty {
}
