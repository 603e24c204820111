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
 * events. Most results arrive through a Completion. Only isActionValid, setUserProperty and
 * deleteCampaign answer with a return value.
 */
public interface ConfigStore {

    void getInAppMessages(Completion<Result<List<DfnInAppMessage>>> completion);

    void clearCache();

    void setCurrentActivity(Activity activity);

    void unsetCurrentActivity(Activity activity);

    void pauseActivity(Activity activity);

    void getActionHistory(int numberOfHistoryType, int numberOfExecution
            , List<String> actionIds, Completion<Result<List<ActionHistory>>> completion);

    void updateActionHistory(@Nullable String id, String expiredAt, long limitCount, Completion<Result<Empty>> completion);

    void deleteActionHistory(@Nullable String id, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion);

    void getActionHistoryByType(@Nullable String id, ActionHistoryIdType idType, List<String> actionIds, Completion<Result<List<ActionHistory>>> completion);

    /**
     * The return type is a boxed Boolean. Unboxing it into a boolean throws if an implementation
     * returns null.
     */
    Boolean isActionValid(EventCheck argument);

    void getActionHistoryByIds(List<String> actionIds, Completion<Result<List<ActionHistory>>> completion);

    void setUserId(String userId);

    Result<Empty> setUserProperty(String key);

    void removeUserProperty(String key);

    void removeAttribute(String key);

    Result<Empty> deleteCampaign(String campaignActionSeq);

    void removeInAppMessage(String messageCampaignSeq, Completion<Result<Empty>> completion);

    void saveActionLogs(String eventId, List<JSONObject> conversions);

    void requestPushToken(Completion<Result<Empty>> completion);

    void sendPendingEvents(Completion<Result<Empty>> completion);

    void trackEvent(Event event);

    void refresh();

    void fetchDeviceId(Completion<Result<String>> completion);

    void deleteAllData(Completion<Result<Empty>> completion);

    void onAppForeground();

    void onAppBackground();

    void flush();

    void onUpgrade();

    void start();

    void stop();

    void onSessionStart();

    void onSessionEnd();
}
