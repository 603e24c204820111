package io.selvedex.sdk.tracking;

import android.content.Context;

import io.selvedex.sdk.core.SdkComponents;
import io.selvedex.sdk.l.DataRegistry;

/**
 * What the session's first open and deferred deeplink need: the settings, the app context and the
 * SDK's components.
 */
public class SessionContext {

    public final DataRegistry dataRegistry;
    public final Context context;
    public final SdkComponents components;

    /**
     * A plain holder. Its fields are final and set once, so everyone sharing it sees the same
     * registry, context and components.
     */
    public SessionContext(DataRegistry dataRegistry, Context context, SdkComponents components) {
        this.dataRegistry = dataRegistry;
        this.context = context;
        this.components = components;
    }
}
