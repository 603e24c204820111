package io.selvedex.sdk.domain.model;

/**
 * Whose in-app messages are fetched: the device's (by its advertising id) or the logged-in
 * user's. The value is what AbxFacade stores and what the campaigns request sends as fetch_mode.
 */
public enum DfnInAppMessageFetchMode {
    /**
     * These numbers are stored and sent as fetch_mode. Changing one would make stored values and
     * requests map to the wrong mode.
     */
    ADID(0),
    USER_ID(1);

    private final int value;

    DfnInAppMessageFetchMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the mode with that value, or null for any other value (such as -1, nothing stored)
     */
    public static DfnInAppMessageFetchMode fromInteger(int value) {
        // A value with no matching mode gives null, so callers must handle null before use.
        for (DfnInAppMessageFetchMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null;
    }
}
