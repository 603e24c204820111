/*
 * Answers every command for the disabled state without doing its work. Callback commands hand
 * Error.of(cause) to the completion at once on the caller's thread, so a caller waiting on a
 * Completion still gets an answer. Void commands without a callback do nothing and give the caller
 * no sign. initialize returns the error, and saveUserPropertyWithoutEvent returns false.
 */
package io.selvedex.sdk.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.EventCheck;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.repository.ConfigStore;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * State of a disabled SDK: every command is refused with the cause the SDK was disabled for,
 * except restartSDK and deleteUserDataAndStopSDK, which go to the repository so that a restart
 * or an unsynced delete can still reach the server.
 */
public class DisabledContext implements AbxContext {

    /**
     * The message every refused command reports through Error.of. It is public and not final, so a
     * change affects all later refusals.
     */
    public String cause;
    /**
     * Used only by deleteUserDataAndStopSDK and restartSDK.
     */
    public ConfigStore repository;

    public DisabledContext(String cause, ConfigStore repository) {
        this.cause = cause;
        this.repository = repository;
    }

    @Override
    public Result<String> initialize(Context context, String appKey, String secretKey) {
        // Fails without using the context or the keys.
        return Error.of(cause);
    }

    @Override
    public void saveUserProperty(EventCheck eventCheck) {
        // Noop
    }

    @Override
    public Boolean saveUserPropertyWithoutEvent(EventCheck eventCheck) {
        // Gives false rather than an Error, since the return type is a Boolean.
        return false;
    }

    @Override
    public void clearUserProperty() {
        // Noop
    }

    @Override
    public void getUserId(Completion<Result<String>> completion) {
        // The completion runs before getUserId returns.
        completion.handle(Error.of(cause));
    }

    @Override
    public void logEvent(Event event) {
        // Noop
    }

    @Override
    public void logSameEventWithPaging(String eventName, List<JSONObject> eventList) {
        // Noop
    }

    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        // No events are flushed, and the caller gets the cause instead.
        completion.handle(Error.of(cause));
    }

    @Override
    public void onResume(Activity activity) {
        // Noop
    }

    @Override
    public void onPause() {
        // Noop
    }

    @Override
    public void deeplink(Activity activity) {
        // Noop
    }

    @Override
    public void deeplinkWithIntent(Intent intent) {
        // Noop
    }

    @Override
    public void putDataRegistry(PreferenceEntry entry) {
        // Noop
    }

    @Override
    public Result<Empty> deleteUserDataAndStopSDK(String appKey) {
        // The repository's Result is passed back unchanged, so its success or failure decides what
        // the caller sees.
        return repository.deleteUserData(appKey);
    }

    @Override
    public Result<Empty> restartSDK(String appKey) {
        // The same pass-through as deleteUserDataAndStopSDK, so whatever restarting involves
        // happens in the repository.
        return repository.restartSdk(appKey);
    }

    @Override
    public void fetchActionHistoryFromServer(@Nullable String authorization, ActionHistoryIdType idType,
                                             List<String> actionHistoryIds, Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(Error.of(cause));
    }

    /**
     * The push data is dropped, and nothing keeps it for a later state.
     */
    @Override
    public void insertPushData(String pushInfo) {
        // Noop
    }

    @Override
    public void getActionHistory(int page, int pageSize, List<String> actionGroupCodeList, Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(Error.of(cause));
    }

    @Override
    public void getAllActionHistory(List<String> actionHistoryIds, Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(Error.of(cause));
    }

    @Override
    public void deleteActionHistory(@Nullable String authorization, String actionId, long timestamp, Completion<Result<Empty>> completion) {
        completion.handle(Error.of(cause));
    }

    @Override
    public void deleteAllActionHistory(@Nullable String authorization, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion) {
        completion.handle(Error.of(cause));
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        // Even clearing local rows is refused, so the local database is left as it is while the
        // SDK is disabled.
        completion.handle(Error.of(cause));
    }

    @Override
    public void clearAllActionHistoryInLocalDB() {
        // Noop
    }

    @Override
    public void fetchInAppMessage(Completion<Result<Empty>> completion) {
        completion.handle(Error.of(cause));
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        completion.handle(Error.of(cause));
    }

    @Override
    public void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
        completion.handle(Error.of(cause));
    }

    @Override
    public void deleteAllInAppMessageDBContents() {
        // Noop
    }

    /**
     * No work follows a command in this state.
     */
    @Override
    public void afterCommand() {
        // Noop
    }
}
