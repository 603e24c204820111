package io.selvedex.sdk.domain.model;

/**
 * Where the SDK stands after a delete or a restart of the user data, as
 * {@link io.selvedex.sdk.w.SdkStatus#getSdkState} reads it from the stored flags.
 */
public enum SdkState {
    /** Never deleted or restarted. */
    NORMAL,
    /** Restarted, but the server was not reached. */
    INIT_RESTART_NOT_SYNCED,
    /** Restarted and the server was told. */
    INIT_RESTART_SYNCED,
    /** Deleted and stopped, but the server was not reached. */
    DELETE_NOT_SYNCED,
    /** Deleted and stopped, and the server was told. */
    DELETE_SYNCED
}
