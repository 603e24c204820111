/*
 * Runs the SDK's start-up while it is still initializing and refuses most other commands until
 * that finishes. initialize checks and stores the keys, runs startup, stops if the SDK is reported
 * disabled, then creates and initializes the data providers and returns the outcome as a Result.
 * Other operations either hand their completion an Error naming the state and command, throw
 * NotInitializedException, or do nothing. initialize casts controller to ComponentRegistry and its
 * configuration to SdkController, so it needs those concrete types.
 */
package io.selvedex.sdk.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.core.ComponentRegistry;
import io.selvedex.sdk.core.SdkComponents;
import io.selvedex.sdk.core.ValueChain;
import io.selvedex.sdk.deeplink.DeeplinkUtils;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.model.EventCheck;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.exception.NotInitializedException;
import io.selvedex.sdk.handler.DeeplinkHandler;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.provider.DataProvider;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.repository.ConfigStore;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class InitializingState implements AbxContext {

    /**
     * Set once by the constructor; initialize returns an Error straight away when it is null.
     */
    public SdkComponents controller;
    /**
     * Used only on the non-migration path, where it is given to the DeeplinkHandler built during
     * the disabled check.
     */
    public ConfigStore requestHandler;

    public InitializingState(SdkComponents controller, ConfigStore requestHandler) {
        this.controller = controller;
        this.requestHandler = requestHandler;
    }

    @Override
    public Result<String> initialize(Context context, String appKey, String secretKey) {
        AbxLog.d("Trying to initialize Selvedex Remastered SDK", true);
        AbxLog.d("SDK Version :: 2.3.1.8", true);

        // The check comes before the context write below, because that field access would fail on
        // a null controller.
        if (controller == null) {
            return Error.of("InitializngABXContext.initialize is called before startcontroller");
        }
        ((ComponentRegistry) controller).context = context;
        // App / Secret key 값 검증
        if (!validateKeys(appKey, secretKey)) {
            // validateKeys stores the keys only after both pass, so nothing is persisted when this
            // Error is returned.
            return Error.of("Error occurred while processing appKey / secretKey.");
        }

        // Sdk Startup 절차 진행
        ((ComponentRegistry) controller).getUserSettings().startup();

        // Migration 필요 여부에 따라 Handler 결정
        final DataRegistry registry = ((ComponentRegistry) controller).getDatabase();
        // When migration is needed the disabled check runs with an empty callback, so no deeplink
        // handling happens on this path; both paths stop initialization if Selvedex is disabled.
        if (((SdkController) ((ComponentRegistry) controller).configuration).isMigrationNeeded()) {
            // The no-op lambda is passed only because isSelvedexDisabled takes a callback.
            if (DeeplinkUtils.isSelvedexDisabled(registry, () -> {
                // Noop
            })) {
                return Error.of("Selvedex Disabled");
            }
        } else {
            // The handler's handle method is passed as the callback, so deeplink handling is tied
            // to the disabled check on this path.
            final DeeplinkHandler deeplinkHandler = new DeeplinkHandler(requestHandler);
            if (DeeplinkUtils.isSelvedexDisabled(registry, deeplinkHandler::handle)) {
                return Error.of("Selvedex Disabled");
            }
        }

        // Set either from the shared flag after every provider has run or to false when an
        // exception escapes.
        boolean isSuccess;
        try {
            // One flag is shared by every ProviderInitCallback created below, so the overall
            // result reflects whatever those callbacks record. Because it starts as true,
            // initialization counts as a success unless a callback changes it.
            final AtomicBoolean success = new AtomicBoolean(true);
            // Data Provider 생성/초기화

            final ArrayList<DataProvider> providers = new ArrayList<>();
            // The data provider comes first and the device info second, so both the create and
            // initialize passes follow this order.
            providers.add(((ComponentRegistry) controller).dataProvider.get());
            providers.add(((ComponentRegistry) controller).getDeviceInfo());

            // Every provider is created before any is initialized, so no provider's initialize
            // runs while another has not been created yet.
            for (DataProvider provider : providers) {
                provider.create();
            }
            for (DataProvider provider : providers) {
                provider.initialize(new ProviderInitCallback(this, provider, success));
            }

            // The flag is read as soon as the initialize calls return, so only updates the
            // callbacks make before that point affect the result.
            isSuccess = success.get();
        } catch (Exception e) {
            // Any exception from getting, creating or initializing a provider ends the loops early
            // and turns the result into a failure. Providers that were already created are left as
            // they are.
            AbxLog.e("컴포넌트를 만들지 못했습니다.", e, true);

            isSuccess = false;
        }

        if (isSuccess) {
            return Success.of("Result of initializing Selvedex SDK : Success");
        } else {
            return Error.of("Error occurred while initializing data providers");
        }
    }

    @Override
    public void getUserId(final Completion<Result<String>> completion) {
        // Callback-style queries report refusal through the completion, using a message that names
        // the current state and the command, so callers learn the call was ignored.
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "getUserId")));
    }

    @Override
    public void insertPushData(String pushInfo) {
        // Calls that have no completion to report through signal the wrong state by throwing.
        throw new NotInitializedException();
    }

    @Override
    public void putDataRegistry(PreferenceEntry entry) {
        throw new NotInitializedException();
    }

    @Override
    public void flushAllEvents(final Completion<Result<Empty>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "flushAllEvents")));
        throw new NotInitializedException();
    }

    @Override
    public Result<Empty> deleteUserDataAndStopSDK(String appKey) {
        // The refusal comes back as an Error return value, so the caller sees it without any
        // exception.
        return Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "deleteUserData"));
    }

    @Override
    public Result<Empty> restartSDK(String appKeyHex) {
        return Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "restartSDK"));
    }

    @Override
    public void deleteAllInAppMessageDBContents() {
        throw new NotInitializedException();
    }

    @Override
    public void fetchActionHistoryFromServer(@Nullable String idTypeValue, ActionHistoryIdType idType,
                                             List<String> excludeActions, Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "fetchActionHistoryFromServer")));
        throw new NotInitializedException();
    }

    @Override
    public void getActionHistory(int offset, int limit, List<String> excludeOptAction, Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "getActionHistory")));
        throw new NotInitializedException();
    }

    @Override
    public void getAllActionHistory(List<String> excludeActions, Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "getAllActionHistory")));
        throw new NotInitializedException();
    }

    @Override
    public void deleteActionHistory(@Nullable String appKey, String actionHistoriesId,
                                    long syncUpTo, Completion<Result<Empty>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "deleteActionHistory")));
        throw new NotInitializedException();
    }

    @Override
    public void deleteAllActionHistory(@Nullable String appKey, @Nullable ActionHistoryIdType idTypeValue, Completion<Result<Empty>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "deleteAllActionHistory")));
        throw new NotInitializedException();
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext","clearSyncedActionHistoryInLocalDB")));
        throw new NotInitializedException();
    }

    @Override
    public void onPause() {
        throw new NotInitializedException();
    }

    @Override
    public void clearAllActionHistoryInLocalDB() {
        throw new NotInitializedException();
    }

    /**
     * Events logged during initialization are dropped without an error, unlike the commands above
     * that throw.
     */
    @Override
    public void logEvent(Event event) {
        // intentionally do nothing
    }

    @Override
    public Boolean saveUserPropertyWithoutEvent(EventCheck eventCheck) {
        return null;
    }

    /**
     * Like logEvent, this discards the call silently rather than reporting the state.
     */
    @Override
    public void saveUserProperty(EventCheck eventCheck) {
        // Noop
    }

    @Override
    public void clearUserProperty() {
        // Noop
    }

    @Override
    public void afterCommand() {
        // Noop
    }

    /**
     * The paged data is ignored, and the caller gets no signal that nothing was sent.
     */
    @Override
    public void logSameEventWithPaging(String appKey, List<JSONObject> data) {
        // Noop
    }

    @Override
    public void fetchInAppMessage(Completion<Result<Empty>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "fetchInAppMessage")));
        throw new NotInitializedException();
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "getAllInAppMessage")));
        throw new NotInitializedException();
    }

    @Override
    public void openInAppMessage(String id, Completion<Result<Empty>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "openInAppMessage")));
        throw new NotInitializedException();
    }

    @Override
    public void onResume(Activity activity) {
        // Activity lifecycle and deeplink entry points throw in this state instead of being
        // queued.
        throw new NotInitializedException();
    }

    @Override
    public void deeplinkWithIntent(Intent intent) {
        throw new NotInitializedException();
    }

    @Override
    public void deeplink(Activity activity) {
        throw new NotInitializedException();
    }

    /**
     * Both keys must be non-empty and exactly 22 characters long. The app key is checked first, so
     * a 21-character app key returns false before the secret key is looked at, and only the first
     * problem is logged. The method is public and final, so its key rules cannot be overridden.
     */
    public final boolean validateKeys(String appKey, String secretKey) {
        if (CommonUtils.isNullOrEmpty(appKey) || appKey.length() != 22) {
            AbxLog.e("AppKey가 길이 22의 문자열이 아닙니다.", true);
            return false;
        }

        if (CommonUtils.isNullOrEmpty(secretKey) || secretKey.length() != 22) {
            AbxLog.e("SecretKey가 길이 22의 문자열이 아닙니다.", true);
            return false;
        }

        AbxLog.d("Both AppKey and SecretKey are valid", true);

        // Both keys are written only after both checks pass. The write happens only if getDatabase
        // yields a value, and both entries go through the same registry before one commit.
        ValueChain.of(controller::getDatabase)
                .ifPresent(r -> {
                    r.put(new PreferenceEntry(PreferenceKey.STRING_APPKEY, appKey, 5,
                            "Initializing", false));
                    r.put(new PreferenceEntry(PreferenceKey.STRING_SECRETKEY, secretKey, 5,
                            "Initializing", false));
                    // The single commit persists both entries together, so a stored app key is
                    // never left without its secret key by this method.
                    r.commit();
                });

        // Returns true once both keys pass the checks, whether or not a database was available to
        // store them.
        return true;
    }
}
