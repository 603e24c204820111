package io.selvedex.sdk.domain.model;

/**
 * The failures of the action history calls, each handed to the caller as an {@link Error}.
 */
public enum ActionHistoryError {
    /**
     * Each message becomes the text of a plain Exception.
     */
    NULL_RESPONSE_ERROR("Action history response is null or empty"),
    SYNC_SERVER_ERROR("Action history request to the server failed"),
    SQLITE_QUERY_ERROR("Action history database query failed"),
    NULL_ACTION_HISTORY_API_MODEL_ERROR("Action history API model is null"),
    DELETE_REMOTE_DB_FAIL_ERROR("Action history delete on the server failed");

    private final String message;

    ActionHistoryError(String message) {
        this.message = message;
    }

    /**
     * A new Error is built on every call. It is generic so that it can be returned as a failure of
     * any Result type.
     */
    public <T> Result<T> getError() {
        return Error.of(message);
    }
}
