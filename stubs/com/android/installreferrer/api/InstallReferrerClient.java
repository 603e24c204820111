/*
 * Stand-in for the Play Store's install-referrer client. There is no Play Store here, so the
 * connection is answered at once, on the caller's thread, as not supported: no referrer.
 */
package com.android.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() {
        }
    }

    public static final class Builder {
        private Builder() {
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
    }

    public void endConnection() {
    }

    /** No referrer is known: the details hold none. */
    public ReferrerDetails getInstallReferrer() {
        // Answers without a connection; the real client throws unless connected.
        return new ReferrerDetails(null, 0L, 0L);
    }
}
