/*
 * Declares the operations other SDK parts call without depending on an implementation.
 * FirstOpenTask, for example, holds a ConfigStore and only calls flushEventBuffer, passing its own
 * completion through.
 */
package io.selvedex.sdk.repository;

import android.app.Activity;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.EventCheck;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.Event;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Operations the SDK runs against stored configuration, in-app messages, action history and
 * events. Most results arrive through a Completion. Only isEventEnabled, restartSdk and
 * deleteUserData answer with a return value.
 */
public interface ConfigStore {

    void getInAppMessages(Completion<Result<List<DfnInAppMessage>>> completion);

    void requestGdprForget();

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void dismissInAppMessageDialog(Activity activity);

    void getLocalActionHistory(int page, int pageSize
            , List<String> actionGroupCodeList, Completion<Result<List<ActionHistory>>> completion);

    /**
     * authorization may be null; the entry to delete is identified by its action id together with
     * a timestamp.
     */
    void deleteActionHistory(@Nullable String authorization, String actionId, long timestamp, Completion<Result<Empty>> completion);

    void deleteAllActionHistory(@Nullable String authorization, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion);

    /**
     * Unlike getActionHistoryByIds, this lookup also takes an authorization, which may be null,
     * and an id type that says how the given ids are to be read.
     */
    void getActionHistory(@Nullable String authorization, ActionHistoryIdType idType, List<String> actionHistoryIds, Completion<Result<List<ActionHistory>>> completion);

    /**
     * The result is a boxed Boolean, so a caller that unboxes it into a boolean throws
     * NullPointerException if an implementation returns null.
     */
    Boolean isEventEnabled(EventCheck eventCheck);

    void getActionHistoryByIds(List<String> actionHistoryIds, Completion<Result<List<ActionHistory>>> completion);

    void startTvAttributionBeacon(String dfnId);

    Result<Empty> restartSdk(String appKey);

    void savePushNotification(String actionLog);

    void showInAppMessageAsync(String triggerAction);

    Result<Empty> deleteUserData(String appKey);

    void openInAppMessage(String triggerAction, Completion<Result<Empty>> completion);

    void logEventWithProperties(String eventName, List<JSONObject> parameterPropList);

    /**
     * FirstOpenTask calls this with its completion field, whose default callback ignores the
     * result.
     */
    void flushEventBuffer(Completion<Result<Empty>> completion);

    void inAppMessageApiConnection(Completion<Result<Empty>> completion);

    void logEvent(Event event);

    void requestDfnId();

    void getUserId(Completion<Result<String>> completion);

    void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion);

    void notifySdkStateChanged();

    void clearActionHistory();

    void sendBufferedEvents();

    void clearInAppMessageData();

    void registerWifiCallback();

    void close();

    void resetFrequencyCap();

    void flushPendingSession();
}
