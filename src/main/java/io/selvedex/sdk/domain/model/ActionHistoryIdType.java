package io.selvedex.sdk.domain.model;

/**
 * Whose action histories the server is asked for: the logged-in user's (the user_id user property)
 * or this device's (the stored ADID).
 */
public enum ActionHistoryIdType {
    /**
     * The constant names go out as id_type, so renaming one changes the request.
     */
    USER_ID,
    ADID
}
