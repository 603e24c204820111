package io.selvedex.sdk.configuration;

import io.selvedex.sdk.l.DataRegistry;

/**
 * What the components see of the SDK's controller. SdkController implements it.
 */
public interface SdkConfiguration {

    /**
     * @throws NullPointerException before the controller has its data registry
     */
    DataRegistry getDataRegistry() throws NullPointerException;
}
