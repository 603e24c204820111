package io.selvedex.sdk.handler;

import io.selvedex.sdk.repository.ConfigStore;

/**
 * The callback InitializingState gives DeeplinkUtils.isSelvedexDisabled: when GDPR forget-me is
 * set but the server has not been told yet, it sends the request again.
 */
public class DeeplinkHandler {

    public ConfigStore repository;

    public DeeplinkHandler(ConfigStore repository) {
        this.repository = repository;
    }

    public void handle() {
        // Each call sends the forget request again; nothing here checks whether the server already
        // has it.
        repository.requestGdprForget();
    }
}
