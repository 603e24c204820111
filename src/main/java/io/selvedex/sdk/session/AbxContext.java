/*
 * Lists every command the SDK accepts, so swapping the current state object changes how all of
 * them behave at once. Commands answer in one of three ways: a Result returned directly
 * (initialize, deleteUserDataAndStopSDK, restartSDK), a Result handed to a Completion, or no
 * answer at all for the void commands without a callback. Each implementation must cover all of
 * them. afterCommand gives a state a hook to run once a command has completed.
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
import io.selvedex.sdk.domain.model.EventCheck;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.preference.PreferenceEntry;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * The SDK's state: SdkController runs each command on the current one (InitializingState,
 * SessionController or DisabledContext), then calls afterCommand.
 */
public interface AbxContext {

    Result<String> initialize(Context context, String appKey, String secretKey);

    void saveUserProperty(EventCheck eventCheck);

    /**
     * Unlike saveUserProperty, this reports its outcome to the caller as a Boolean.
     */
    Boolean saveUserPropertyWithoutEvent(EventCheck eventCheck);

    void clearUserProperty();

    void getUserId(Completion<Result<String>> completion);

    void logEvent(Event event);

    void logSameEventWithPaging(String eventName, List<JSONObject> eventList);

    void flushAllEvents(Completion<Result<Empty>> completion);

    void onResume(Activity activity);

    void onPause();

    void deeplink(Activity activity);

    void deeplinkWithIntent(Intent intent);

    void putDataRegistry(PreferenceEntry entry);

    /**
     * Returns its Result directly rather than through a Completion, so the caller learns the
     * outcome as soon as the call returns.
     */
    Result<Empty> deleteUserDataAndStopSDK(String appKey);

    Result<Empty> restartSDK(String appKey);

    /**
     * The authorization may be null, and the fetched list arrives through the completion.
     */
    void fetchActionHistoryFromServer(@Nullable String authorization, ActionHistoryIdType idType,
                                      List<String> actionHistoryIds, Completion<Result<List<ActionHistory>>> completion);

    void insertPushData(String pushInfo);

    void getActionHistory(int page, int pageSize, List<String> actionGroupCodeList, Completion<Result<List<ActionHistory>>> completion);

    void getAllActionHistory(List<String> actionHistoryIds, Completion<Result<List<ActionHistory>>> completion);

    void deleteActionHistory(@Nullable String authorization, String actionId, long timestamp, Completion<Result<Empty>> completion);

    /**
     * Both authorization and idType may be null.
     */
    void deleteAllActionHistory(@Nullable String authorization, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion);

    void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion);

    void clearAllActionHistoryInLocalDB();

    void fetchInAppMessage(Completion<Result<Empty>> completion);

    void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion);

    void openInAppMessage(String campaignId, Completion<Result<Empty>> completion);

    void deleteAllInAppMessageDBContents();

    /**
     * Runs after every command that completes.
     */
    void afterCommand();
}
