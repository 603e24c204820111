/*
 * Turns a message's type string into a new presenter on each call, and hands every presenter the
 * same image loader and configuration. A type of null or any unknown value gets the modal
 * presenter.
 */
package io.selvedex.sdk.inappmessage;

import io.selvedex.sdk.configuration.SdkConfiguration;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

/**
 * Picks the presenter for a message by its type: "fullscreen", "sticky_banner", or else the
 * modal ("modal").
 */
public class InAppMessageRenderer {

    public InAppImageLoader imageLoader;
    public SdkConfiguration configuration;

    public InAppMessageRenderer(InAppImageLoader imageLoader, SdkConfiguration configuration) {
        this.imageLoader = imageLoader;
        this.configuration = configuration;
    }

    /**
     * The literal is compared first, so a null type falls through to the modal case instead of
     * throwing.
     */
    public InAppMessagePresenter createPresenter(DfnInAppMessage message) {
        if ("fullscreen".equals(message.getType())) {
            return new FullscreenMessagePresenter(imageLoader, configuration);
        }
        if ("sticky_banner".equals(message.getType())) {
            return new SlideUpMessageViewFactory(imageLoader, configuration);
        }
        return new ModalMessagePresenter(imageLoader, configuration);
    }
}
