package io.selvedex.sdk.tracking;

import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.network.ApiRequest;

/**
 * Sends the deferred deeplink request on the thread it runs on; the connection's callback gets
 * the answer.
 */
public class DeferredDeeplinkTask implements Runnable {

    public final SessionContext sessionContext;
    public final ApiConnection connection;
    public final ApiRequest request;

    public DeferredDeeplinkTask(SessionContext sessionContext, ApiConnection connection, ApiRequest request) {
        this.sessionContext = sessionContext;
        this.connection = connection;
        this.request = request;
    }

    @Override
    public void run() {
        // The request is sent on the calling thread, so run this off the main thread. The answer
        // reaches the connection's callback, not run().
        connection.connect(request);
    }
}
