package io.selvedex.sdk.task;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.repository.ConfigStore;

public class FirstOpenTask {

    public ConfigStore repository;

    /**
     * The default callback does nothing. Assign this field before execute() to receive the
     * flush result.
     */
    public Completion<Result<Empty>> completion = result -> {
    };

    public FirstOpenTask(ConfigStore repository) {
        this.repository = repository;
    }

    /**
     * Always returns null. The outcome is delivered only to completion.
     */
    public Void execute() {
        repository.flushEventBuffer(completion);

        return null;
    }
}
