/*
 * Connects the SDK's public calls to local storage, background executors and the network. Events
 * pass through the event filter and the event rule, are built into an EventModel from the session
 * state and go to the event subscriber. In-app message work runs as tasks on one single-thread
 * executor and action history work on another, so the tasks of each feature run one at a time in
 * the order they were submitted. The preference store, the two DAOs and the current activity are
 * shared by all paths. handleDeleteResult shuts down the executors and drops the tables, and
 * handleRestartResult creates them again after a successful restart.
 */
package io.selvedex.sdk.l;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.pci.beacon.PCI;

import io.selvedex.sdk.core.EventRule;
import io.selvedex.sdk.core.EventSubscriber;
import io.selvedex.sdk.core.SessionHelper;
import io.selvedex.sdk.core.SessionState;
import io.selvedex.sdk.core.ValueChain;
import io.selvedex.sdk.core.WifiRepeater;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.core.ComponentRegistry;
import io.selvedex.sdk.core.SdkComponents;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionContent;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryApiModel;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionHistoryRequestModel;
import io.selvedex.sdk.domain.model.CommonModel;
import io.selvedex.sdk.domain.model.DfnIdModel;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.EventCheck;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.GdprModel;
import io.selvedex.sdk.domain.model.InAppMessageRequestModel;
import io.selvedex.sdk.domain.model.InitEventModel;
import io.selvedex.sdk.domain.model.InitPayload;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SdkState;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.model.UserProperties;
import io.selvedex.sdk.event.EventFilter;
import io.selvedex.sdk.event.EventBuffer;
import io.selvedex.sdk.device.DeviceInfo;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.inappmessage.InAppImageLoader;
import io.selvedex.sdk.inappmessage.InAppMessageDatabase;
import io.selvedex.sdk.inappmessage.InAppMessageDialog;
import io.selvedex.sdk.inappmessage.InAppMessageRenderer;
import io.selvedex.sdk.i.ActionHistoryApiBuilder;
import io.selvedex.sdk.i.ActionHistoryRequestBuilder;
import io.selvedex.sdk.i.CommonModelBuilder;
import io.selvedex.sdk.i.EventModelBuilder;
import io.selvedex.sdk.i.GdprModelBuilder;
import io.selvedex.sdk.i.InAppMessageRequestBuilder;
import io.selvedex.sdk.i.InitEventBuilder;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.network.ApiRequest;
import io.selvedex.sdk.k.ActionHistoryDao;
import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.repository.ConfigStore;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.w.SdkStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every collaborator comes from casting the SdkComponents argument to ComponentRegistry, and most
 * methods repeat that cast when they need the API connection. A ComponentRegistry is therefore a
 * precondition for the whole class.
 */
public class RepositoryImpl implements ConfigStore {

    public SdkComponents sdk;
    public Context context;
    /**
     * The preference store used by this class, by both DAOs and by the init and request builders;
     * handleDeleteResult replaces its cache maps in place.
     */
    public DataRegistry prefStore;

    /**
     * Holds the in-app message database and its own executor; methods here use its database field
     * directly for raw SQL as well as its query helpers.
     */
    public InAppImageLoader inAppMessageDao;
    /**
     * Runs all in-app message work in submission order. close and handleDeleteResult shut it down
     * and handleRestartResult replaces it, so every entry point checks for null or shutdown before
     * it submits.
     */
    public ExecutorService inAppMessageExecutor;
    public InAppMessageRenderer inAppMessageRenderer;

    public DeviceInfo deviceInfo;

    public ActionHistoryDao actionHistoryDao;
    /**
     * Runs all action history work in submission order; like the in-app executor,
     * handleDeleteResult shuts it down and handleRestartResult replaces it.
     */
    public ExecutorService actionHistoryExecutor;

    public EventBuffer eventBuffer;
    public EventFilter eventFilter;
    public WifiRepeater wifiRepeater;

    /**
     * Activity used to show in-app messages. Resume and pause set and clear it through tasks on
     * inAppMessageExecutor, and handleDeleteResult sets it to null.
     */
    public Activity currentActivity;

    public ConnectivityManager connectivityManager;
    /**
     * Kept so that handleDeleteResult can unregister the Wi-Fi callback that registerWifiCallback
     * added.
     */
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Dialog from the most recent show call, replaced by the presenter's callback and cleared by
     * dismissInAppMessageDialog.
     */
    public InAppMessageDialog inAppMessageDialog;

    /**
     * Any exception during setup is logged and swallowed, so the fields assigned after the failing
     * step stay null. The entry points that test inAppMessageDao or an executor for null then
     * return early or report an error.
     */
    public RepositoryImpl(SdkComponents sdk) {
        this.sdk = sdk;
        try {
            final ComponentRegistry componentRegistry = (ComponentRegistry) sdk;
            prefStore = componentRegistry.getDatabase();
            context = componentRegistry.getContext();

            this.inAppMessageDao = new InAppImageLoader(context, prefStore);
            // A single thread means clear, reset, activity tracking, loading and display tasks
            // never overlap and run in the order they were submitted.
            this.inAppMessageExecutor = Executors.newSingleThreadExecutor();
            this.inAppMessageRenderer = new InAppMessageRenderer(inAppMessageDao, componentRegistry.getConfiguration());

            this.deviceInfo = componentRegistry.getDeviceInfo();
            this.actionHistoryDao = new ActionHistoryDao(context, prefStore);
            this.actionHistoryExecutor = Executors.newSingleThreadExecutor();
            this.eventBuffer = componentRegistry.getEventBuffer();
            this.eventFilter = componentRegistry.getEventFilter();
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    @Override
    public void registerWifiCallback() {
        // NetworkRequest and ConnectivityManager.NetworkCallback exist only from API 21, so older
        // devices get no Wi-Fi tracking and no repeater.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Each call creates a new repeater and a new callback and overwrites both fields, so
            // only the latest callback can be unregistered later.
            wifiRepeater = new WifiRepeater(prefStore, context);
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = null;

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // Restricts the callback to networks with Wi-Fi transport, so cellular networks coming
            // and going do not start or cancel the repeater.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest networkRequest = builder.build();

            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Starts the repeater each time a Wi-Fi network becomes available; the
                    // callback runs on the thread ConnectivityManager uses for callbacks, not on
                    // the caller's thread.
                    wifiRepeater.startRepeat();
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    // Reads the field once, so the repeater cancelled is the one current when the
                    // loss is reported.
                    WifiRepeater repeater = wifiRepeater;
                    AbxLog.d("SKB:: Wifi is disconnected! Cancel repeat.", true);
                    repeater.cancelRepeat();
                }
            };

            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        }
    }

    @Override
    public void logEvent(Event event) {
        // First gate: the filter decides by event name and group, and a dropped event has no
        // further effect, not even on STRING_PREV_ID.
        if (eventFilter.shouldDrop(event.name, event.group)) return;

        // With no event rule available the chain falls back to FALSE, so events are only blocked
        // when a rule exists and blocks their key.
        Boolean blocked = ValueChain.of(sdk::getEventRule)
                .map(eventRule -> isBlockedEvent(event, eventRule))
                .orElse(Boolean.FALSE);
        if (blocked) return;

        EventModel eventModel = createEventModel(event);
        // The model is null when no session state is available, because createEventModel then
        // never fills its holder.
        if (eventModel == null) {
            AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
            return;
        }
        ValueChain.of(sdk::getEventSubscriber).ifPresent(eventSubscriber -> eventSubscriber.addEvent(eventModel));

        // Stores this event's id as STRING_PREV_ID only after the event has been handed on;
        // logEventWithProperties reads this key as the previous id of its batch.
        prefStore.put(new PreferenceEntry(PreferenceKey.STRING_PREV_ID, event.eventId
                , 5
                , RepositoryImpl.class.getName(), true));
        // Runs last, so an end_session event is already queued before the buffered events are
        // sent.
        ValueChain.of(sdk::getContext).ifPresent(appContext -> sendEndSessionIfNeeded(event, appContext));
    }

    @Override
    public void clearInAppMessageData() {
        // Both checks only skip the work; the caller is not told that nothing was cleared.
        if (inAppMessageDao == null) return;
        if (inAppMessageExecutor == null || inAppMessageExecutor.isShutdown()) return;
        inAppMessageExecutor.submit(this::clearInAppMessageTables);
    }

    @Override
    public void resetFrequencyCap() {
        // Queued behind any earlier in-app task, so a reset submitted after a load runs after that
        // load has finished.
        if (inAppMessageExecutor == null || inAppMessageExecutor.isShutdown()) return;
        inAppMessageExecutor.submit(this::resetFrequencyCapPerSession);
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Recording the activity on the executor orders it with the display tasks, so a trigger
        // submitted after a resume sees the resumed activity.
        if (inAppMessageExecutor == null || inAppMessageExecutor.isShutdown()) return;
        inAppMessageExecutor.submit(() -> setCurrentActivity(activity));
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        // The clear is a task too, so it takes effect only after the display tasks submitted
        // before it.
        if (inAppMessageExecutor == null || inAppMessageExecutor.isShutdown()) return;
        inAppMessageExecutor.submit(() -> clearCurrentActivity(activity));
    }

    @Override
    public Boolean isEventEnabled(EventCheck eventCheck) {
        // Defaults to false: with no session state the event counts as disabled, otherwise the
        // session's applyCommands answer is returned.
        AtomicBoolean isEventEnabled = new AtomicBoolean(false);
        ValueChain.of(sdk::getSessionState).ifPresent(session -> isEventEnabled.getAndSet(session.applyCommands(eventCheck)));
        return isEventEnabled.get();
    }

    @Override
    public void getUserId(final Completion<Result<String>> completion) {
        // Reads the current user properties through the SdkController configuration. Each path
        // calls the completion once, on the caller's thread.
        UserProperties currentUserPropertyModel = ((SdkController) ((ComponentRegistry) sdk).configuration).getCurrentUserPropertyModel();
        if (CommonUtils.isNullOrEmpty(currentUserPropertyModel.properties)) {
            AbxLog.d("userProperty is empty or null", false);
            // A missing or empty property map answers with an empty string, not with an error.
            completion.handle(Success.of(""));
            return;
        }

        if (!currentUserPropertyModel.properties.containsKey("user_id")) {
            AbxLog.d("userProperty doesn't has user_id", false);
            completion.handle(Success.of(""));
            return;
        }

        String userId = (String) currentUserPropertyModel.properties.get("user_id");
        if (CommonUtils.isNullOrEmpty(userId)) {
            AbxLog.d("user_id is null or empty", false);
            // A present but null or empty user_id is passed back as it is.
            completion.handle(Success.of(userId));
            return;
        }

        // Drops the first seven characters of the stored value; for example "abcdefgHELLO" is
        // returned as "HELLO".
        completion.handle(Success.of(userId.substring(7)));
    }

    /**
     * The rule derives the lookup key from the event and then decides by that key alone;
     * logEventWithProperties builds its key as "abx:" plus the name instead.
     */
    public static Boolean isBlockedEvent(Event event, EventRule eventRule) {
        String ruleKey = eventRule.getRuleKey(event);
        return eventRule.isBlocked(ruleKey);
    }

    /**
     * Returns null when no session state is available; callers treat that as an error and stop.
     */
    public EventModel createEventModel(Event event) {
        AtomicReference<EventModel> eventModel = new AtomicReference<>(); // Holder of the built event model
        ValueChain.of(sdk::getSessionState).ifPresent(session -> recordEventInto(event, eventModel, session));
        return eventModel.get();
    }

    /**
     * Runs on inAppMessageExecutor. Any exception stops the remaining steps and is only logged, so
     * a failure partway leaves the later tables and the two preferences untouched.
     */
    private void clearInAppMessageTables() {
        try {
            inAppMessageDao.deleteAllInAppMessageTable();
            // A null where clause deletes every row of the Image table, and the returned count is
            // logged.
            AbxLog.d("deleteAllImageTable: Deleted row count = " + inAppMessageDao.database.getWritableDatabase()
                    .delete("Image", null, null), true);
            inAppMessageDao.deleteAllTriggerTable();
            inAppMessageDao.deleteAllFrequencyCapTable();
            inAppMessageDao.deleteAllScheduleTable();
            AbxLog.d("deleteAllCurrentFrequencyCapTable: Deleted row count = " + inAppMessageDao.database.getWritableDatabase()
                    .delete("CurrentFrequency", null, null), true);
            // After the tables are emptied the stored expiry minutes are reset to 0 and the stored
            // checksum to null.
            inAppMessageDao.prefStore.put(new PreferenceEntry(PreferenceKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, 0
                    , 5
                    , InAppImageLoader.class.getName()
                    , true));
            inAppMessageDao.prefStore.put(new PreferenceEntry(PreferenceKey.STRING_IN_APP_MESSAGE_CHECKSUM, null
                    , 5
                    , InAppImageLoader.class.getName()
                    , true));
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    private void resetFrequencyCapPerSession() {
        // Sets CurrentFrequencyCapPerSession to 0 on every row of CurrentFrequency, because the
        // where clause is null; other columns keep their values.
        SQLiteDatabase db = inAppMessageDao.database.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("CurrentFrequencyCapPerSession", 0);
        // Only a return of -1 is logged as a failure; any other count, including 0, is logged as
        // success.
        if (db.update("CurrentFrequency", cv, null, null) == -1) {
            AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession Fail!", true);
        } else {
            AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession SUCCESS", true);
        }
    }

    @Override
    public void sendBufferedEvents() {
        // Does nothing when the event subscriber is absent.
        ValueChain.of(sdk::getEventSubscriber).ifPresent(EventSubscriber::sendEvents);
    }

    private void recordEventInto(Event event, AtomicReference<EventModel> eventModel, SessionState sessionState) {
        // Each event gets a fresh builder, so nothing from one build carries over to the next
        // apart from what the session state and preference store hold.
        EventModelBuilder eventBuilder = new EventModelBuilder(sessionState, prefStore);
        eventBuilder.event = event;
        // Lambdas cannot assign a local variable, so the built model is passed out through the
        // reference.
        eventModel.getAndSet(eventBuilder.build());
    }

    private void sendEndSessionIfNeeded(Event event, Context appContext) {
        // All three must hold. Example: app in background, buffer not flushing, name
        // "end_session", so the buffered events are sent; if the app is in the foreground or a
        // flush is running, nothing is sent here.
        final boolean endSessionRequired = !SdkStatus.isAppForeground(appContext) &&
                !eventBuffer.isFlushing.get() && event.name.equals("end_session");
        if (endSessionRequired) {
            sendBufferedEvents();
        }
    }


    /**
     * Called by the presenter when openInAppMessageInternal shows a dialog.
     */
    private void setInAppMessageDialog(InAppMessageDialog inAppMessageDialog) {
        this.inAppMessageDialog = inAppMessageDialog;
    }

    private void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    private void clearCurrentActivity(Activity activity) {
        // Compares references, so a pause for an activity that is no longer current does not clear
        // the activity resumed after it.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    /**
     * Runs on inAppMessageExecutor. The activity is checked again because it may have paused or
     * finished between submission and this task.
     */
    private void triggerInAppMessage(String triggerAction) {
        if (currentActivity == null || currentActivity.isFinishing()) {
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
            return;
        }

        // Only one in-app message is shown at a time; the flag lives in the event buffer and is
        // not set in this class.
        if (eventBuffer.inAppMessageShown.get()) {
            AbxLog.d("InAppMessage already shown", true);
            return;
        }

        try {
            // The orientation is passed to the lookup so that getTriggeredMessage can take it into
            // account.
            final boolean isPortrait = currentActivity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT;

            final DfnInAppMessage dfnInAppMessage = inAppMessageDao.getTriggeredMessage(triggerAction, isPortrait);
            // When no message matches the trigger nothing is shown and nothing is logged.
            if (dfnInAppMessage != null) {
                inAppMessageRenderer.createPresenter(dfnInAppMessage)
                        .show(currentActivity, dfnInAppMessage, inAppMessageDialog -> {
                            // The presenter hands back its dialog, which becomes the one
                            // dismissInAppMessageDialog acts on.
                            replaceInAppMessageDialog(inAppMessageDialog);
                        });
            }

        } catch (Exception e) {
            AbxLog.e("triggerInAppMessage: ", e, true);
        }
    }

    @Override
    public void getInAppMessages(final Completion<Result<List<DfnInAppMessage>>> completion) {
        if (inAppMessageDao == null) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("InAppMessageDAO is null!"));
            return;
        }

        if (inAppMessageExecutor == null || inAppMessageExecutor.isShutdown()) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("inAppMessageExecutorService is null or shutdowned"));
            return;
        }

        inAppMessageExecutor.submit(() -> loadInAppMessagesFromDb(completion));
    }

    @Override
    public void inAppMessageApiConnection(final Completion<Result<Empty>> completion) {
        if (prefStore.getLong(PreferenceKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("InAppMessage is not active!"));
            return;
        }

        AbxLog.d("inAppMessageApiConnection start ::: ", true);
        try {
            // The DAO passed as the second constructor argument comes back as the callback's arg.
            ApiConnection connection = new ApiConnection<>(new ApiConnection.ApiConnectionCallback() {
                @Override
                public void onSuccess(String response, int responseCode, Object arg) {
                    InAppImageLoader dao = (InAppImageLoader) arg;
                    AbxLog.d("Terminated inAppMessageApiConnection", true);
                    AbxLog.d("inAppMessageApiConnection connectSuccess !! response: " + response, true);
                    // Read into a local variable so the null and shutdown checks and the submit
                    // refer to the same executor.
                    ExecutorService executor = inAppMessageExecutor;
                    if (executor == null) {
                        AbxLog.d("inAppMessageExecutorService is null", true);
                        return;
                    }
                    if (completion == null) {
                        AbxLog.d("completion is null", true);
                        return;
                    }
                    if (executor.isShutdown()) {
                        completion.handle(io.selvedex.sdk.domain.model.Error.of("inAppMessageExecutorService is shutdowned"));
                        return;
                    }
                    // The insert runs as another in-app task, so it never overlaps a load or
                    // clear. The completion gets success only after the insert and gets an error
                    // if the insert throws.
                    inAppMessageExecutor.submit(() -> {
                        try {
                            dao.insertApiResponseToTable(response);
                            completion.handle(Success.empty());
                        } catch (Exception e) {
                            AbxLog.d("inserApiResponse2Table jsonerror : " + e, true);
                            completion.handle(io.selvedex.sdk.domain.model.Error.of(e));
                        }
                    });
                }

                @Override
                public void onFailure(int responseCode, Object arg) {
                    AbxLog.d("Terminated inAppMessageApiConnection", true);
                    AbxLog.d("inAppMessageApiConnection connectFail !! ", true);
                    if (completion == null) {
                        AbxLog.d("completion is null", true);
                    } else {
                        // A failed connection is reported as an error without the response code.
                        completion.handle(io.selvedex.sdk.domain.model.Error.of("inAppMessageApiConnection connectFail !!"));
                    }
                }
            }, inAppMessageDao);

            InAppMessageRequestModel inAppMessageRequestModel
                    = new InAppMessageRequestBuilder(prefStore, context, deviceInfo, sdk, new JSONArray()).build();
            AbxLog.d("inAppMessageRequest: " + inAppMessageRequestModel.getJson().toString(4), true);
            AbxLog.d("inAppMessageRequest: " + ApiUrls.inAppMessageUrl, true);

            // The Authorization header is sent only when a token has been stored; without one the
            // request goes out with no headers.
            String token = prefStore.getString(PreferenceKey.STRING_IN_APP_MESSAGE_TOKEN, null);
            HashMap<String, String> headers = new HashMap<>();
            if (token != null) {
                headers.put("Authorization", token);
            }

            ApiRequest apiRequest = ((ComponentRegistry) sdk).getApiConnection()
                    .withHeaders(headers)
                    .build(inAppMessageRequestModel);

            // Checked just before submitting, because everything above runs on the caller's thread
            // and the executor may have been shut down meanwhile.
            if (inAppMessageExecutor == null || inAppMessageExecutor.isShutdown()) {
                AbxLog.d("inAppMessageExecutorService is null or shutdowned", true);
                completion.handle(io.selvedex.sdk.domain.model.Error.of("inAppMessageExecutorService is null or shutdowned"));
                return;
            }

            // The connection itself runs on the in-app executor; a JSONException raised while
            // building or logging the request is reported to the completion below.
            inAppMessageExecutor.submit(() -> connection.connect(apiRequest));
        } catch (JSONException e) {
            AbxLog.e("inAppMessageApiConnection Request Error: ", e, true);
            completion.handle(io.selvedex.sdk.domain.model.Error.of(e));
        }
    }

    @Override
    public void showInAppMessageAsync(final String triggerAction) {
        if (prefStore.getLong(PreferenceKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1)
            return;

        if (inAppMessageExecutor == null || inAppMessageExecutor.isShutdown()) return;

        if (currentActivity == null || currentActivity.isFinishing()) {
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
            return;
        }

        inAppMessageExecutor.submit(() -> triggerInAppMessage(triggerAction));
    }

    @Override
    public void openInAppMessage(final String triggerAction, final Completion<Result<Empty>> completion) {

        if (prefStore.getLong(PreferenceKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("InAppMessage is not active!"));
            return;
        }

        if (inAppMessageExecutor == null || inAppMessageExecutor.isShutdown()) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("inAppMessageExecutorService is null or shutdowned"));
            return;
        }

        if (currentActivity == null || currentActivity.isFinishing()) {
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
            completion.handle(io.selvedex.sdk.domain.model.Error.of("inAppMessageExecutorService is null or shutdowned"));
            return;
        }

        inAppMessageExecutor.submit(() -> openInAppMessageInternal(completion, triggerAction));
    }

    private void replaceInAppMessageDialog(InAppMessageDialog newInAppMessageDialog) {
        this.inAppMessageDialog = newInAppMessageDialog;
    }

    /**
     * Runs on inAppMessageExecutor. The trigger action string is used as the campaign id for the
     * lookup.
     */
    private void openInAppMessageInternal(final Completion completion, String triggerAction) {
        if (currentActivity == null || currentActivity.isFinishing()) {
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
            completion.handle(io.selvedex.sdk.domain.model.Error.of("InAppMessage:: Can't use current activity!"));
            return;
        }

        if (eventBuffer.inAppMessageShown.get()) {
            AbxLog.d("InAppMessage already shown", true);
            completion.handle(io.selvedex.sdk.domain.model.Error.of("InAppMessage already shown"));
            return;
        }

        try {
            final boolean isPortrait = currentActivity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT;
            final DfnInAppMessage dfnInAppMessage = inAppMessageDao.getMessageByCampaignId(triggerAction, isPortrait);
            if (dfnInAppMessage != null) {
                inAppMessageRenderer.createPresenter(dfnInAppMessage)
                        .show(currentActivity, dfnInAppMessage, inAppMessageDialog -> setInAppMessageDialog(inAppMessageDialog));
                // Success is reported right after the show call returns, without waiting for the
                // user to see or close the dialog.
                completion.handle(Success.empty());
            } else {
                completion.handle(io.selvedex.sdk.domain.model.Error.of("InAppMessage is null."));
                return;
            }

        } catch (Exception e) {
            AbxLog.e("openInAppMessage failed", e, true);
            completion.handle(io.selvedex.sdk.domain.model.Error.of(e));
        }
    }

    @Override
    public void dismissInAppMessageDialog(Activity activity) {
        if (inAppMessageDialog != null) {
            if (inAppMessageDialog.isShowing() && activity != null) {
                if (activity.equals(inAppMessageDialog.getOwnerActivity())) {
                    inAppMessageDialog.dismiss();
                }
            }
            inAppMessageDialog = null;
        }
    }

    /**
     * Runs on inAppMessageExecutor. The completion is called once, with the full list or with the
     * first exception wrapped as an error.
     */
    private void loadInAppMessagesFromDb(Completion completion) {
        ArrayList<DfnInAppMessage> inAppMessages = new ArrayList<>();
        Result loadedMessages;
        try {
            // Reads every row of InAppMessage; all selection, grouping and ordering arguments are
            // null.
            Cursor cursor = inAppMessageDao.database.getReadableDatabase()
                    .query("InAppMessage",
                            new String[]{"CampaignId", "PortraitAvailable", "LandscapeAvailable", "TimezoneOffset",
                                    "TimezoneType", "Type", "Layout", "html", "BgStyleBgColor", "BgStyleOverlayColor", "ContentsText",
                                    "ContentsButtons", "DefaultCloseButtonColor", "DefaultCloseButtonBgColor", "StickyBannerOption",
                                    "ScrollableImageOption", "StartDateTime", "EndDateTime", "ExternalAttr", "ExtConfig"}, null, null,
                            null, null, null);
            while (cursor.moveToNext()) {
                String campaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
                // Each row needs two more image lookups, one per orientation; a null map leaves
                // that orientation's bitmap, URL and download flag null.
                HashMap<String, Object> portraitImage = inAppMessageDao.getImageInfo(campaignId, "portrait", false);
                HashMap<String, Object> landscapeImage = inAppMessageDao.getImageInfo(campaignId, "landscape", false);
                // The click action is taken from the portrait image only.
                String clickAction = portraitImage != null ? (String) portraitImage.get("clickAction") : null;
                DfnInAppMessage dfnInAppMessage = new DfnInAppMessage(campaignId, cursor.getString(cursor.getColumnIndex("Type")),
                        cursor.getString(cursor.getColumnIndex("Layout")),
                        portraitImage == null ? null : (Bitmap) portraitImage.get("imageBitmap"),
                        portraitImage == null ? null : (String) portraitImage.get("imageURL"),
                        portraitImage == null ? null : (Boolean) portraitImage.get("isDownLoaded"),
                        landscapeImage == null ? null : (Bitmap) landscapeImage.get("imageBitmap"),
                        landscapeImage == null ? null : (String) landscapeImage.get("imageURL"),
                        landscapeImage == null ? null : (Boolean) landscapeImage.get("isDownLoaded"), clickAction,
                        cursor.getString(cursor.getColumnIndex("BgStyleBgColor")),
                        cursor.getString(cursor.getColumnIndex("BgStyleOverlayColor")),
                        cursor.getString(cursor.getColumnIndex("ContentsText")),
                        cursor.getString(cursor.getColumnIndex("ContentsButtons")),
                        cursor.getString(cursor.getColumnIndex("DefaultCloseButtonColor")),
                        cursor.getString(cursor.getColumnIndex("DefaultCloseButtonBgColor")),
                        cursor.getString(cursor.getColumnIndex("StickyBannerOption")),
                        cursor.getString(cursor.getColumnIndex("ScrollableImageOption")),
                        cursor.getLong(cursor.getColumnIndex("StartDateTime")),
                        cursor.getLong(cursor.getColumnIndex("EndDateTime")),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("ExternalAttr"))),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("ExtConfig"))),
                        inAppMessageDao.getFrequencyCap(campaignId));
                inAppMessages.add(dfnInAppMessage);
            }
            cursor.close();
            loadedMessages = Success.of(inAppMessages);
        } catch (Exception e) {
            loadedMessages = io.selvedex.sdk.domain.model.Error.of(e);
        }
        completion.handle(loadedMessages);
    }

    @Override
    public void flushEventBuffer(Completion<Result<Empty>> completion) {
        // When no subscriber exists, the value of the chain returned by ifPresent is null and the
        // completion gets an error; otherwise the subscriber reports through the same completion.
        ValueChain<EventSubscriber> networkClient = ValueChain.of(sdk::getEventSubscriber)
                .ifPresent(eventSubscriber -> eventSubscriber.flushEvents(completion));
        if (networkClient.value == null) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("EventBuffer Not Exist"));
        }
    }

    @Override
    public void close() {
        // shutdown lets tasks already queued finish but rejects new ones, which the entry points
        // detect with isShutdown.
        if (inAppMessageExecutor != null) {
            inAppMessageExecutor.shutdown();
        }
        inAppMessageDao.database.getWritableDatabase().close();
    }

    @Override
    public void flushPendingSession() {
        ValueChain.of(sdk::getEventSubscriber).ifPresent(EventSubscriber::flushPending);
    }

    @Override
    public void notifySdkStateChanged() {
        // Does nothing when no session state is available.
        ValueChain.of(sdk::getSessionState).ifPresent(RepositoryImpl::clearSessionState);
    }

    public static void clearSessionState(SessionState session) {
        // The in-memory user properties and the stored LAST_USER_PROPERTY entry are both removed,
        // and commit then persists the change.
        session.userProperties.clear();
        session.preferences.remove("LAST_USER_PROPERTY");
        session.commit();
    }

    public InitEventModel buildInitEvent(String appKey) {
        // Three outcomes: NORMAL sends a RESTART request, INIT_RESTART_NOT_SYNCED rebuilds a full
        // payload from stored values, and any other state sends a plain INITIALIZE request.
        if (SdkStatus.getSdkState(prefStore) == SdkState.NORMAL) {
            return new InitEventBuilder(sdk, appKey, InitEventModel.RequestType.RESTART).build();
        }

        final InitEventBuilder initEventBuilder = new InitEventBuilder(sdk, appKey, InitEventModel.RequestType.INITIALIZE);
        if (SdkStatus.getSdkState(prefStore) == SdkState.INIT_RESTART_NOT_SYNCED) {
            // Collection and device refresh run before the identifiers are read, so the payload
            // gets the values they store.
            initEventBuilder.collector.collect();
            initEventBuilder.deviceInfo.refresh();
            // Every identifier comes from the builder's data registry, with null for missing
            // strings and false for missing flags.
            InitPayload sdkInitPayload = new InitPayload(
                    initEventBuilder.dataRegistry.getString(PreferenceKey.STRING_ADID, null),
                    initEventBuilder.dataRegistry.getString(PreferenceKey.STRING_GAID, null),
                    initEventBuilder.dataRegistry.getString(PreferenceKey.STRING_UUID, null),
                    initEventBuilder.dataRegistry.getString(PreferenceKey.STRING_IDFA, null),
                    initEventBuilder.dataRegistry.getString(PreferenceKey.STRING_IDFV, null),
                    initEventBuilder.dataRegistry.getString(PreferenceKey.STRING_IGAW_ID, null),
                    initEventBuilder.dataRegistry.getString(PreferenceKey.STRING_DFN_ID, null),
                    initEventBuilder.dataRegistry.getBoolean(PreferenceKey.BOOLEAN_AD_ID_OPT_OUT, false),
                    initEventBuilder.dataRegistry.getString(PreferenceKey.STRING_DEVICE_ID, null),
                    initEventBuilder.dataRegistry.getString(PreferenceKey.STRING_REGISTRATION_ID, null),
                    initEventBuilder.dataRegistry.getBoolean(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE, false),
                    false
            );

            long currentTimeMillis = System.currentTimeMillis();
            String initDatetime = initEventBuilder.dataRegistry.getString(PreferenceKey.STRING_INIT_RESTART_EVENT_DATETIME, null);
            // A missing restart datetime is set to now and stored, so a later attempt reuses the
            // same time; handleRestartResult removes it once a restart succeeds.
            if (CommonUtils.isNullOrEmpty(initDatetime)) {
                AbxLog.w("getNotSyncedInitRestartDatetime is null", true);
                initDatetime = CommonUtils.getCurrentUTCInDBFormat(currentTimeMillis);
                initEventBuilder.dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_INIT_RESTART_EVENT_DATETIME
                        , initDatetime
                        , 5
                        , InitEventBuilder.class.getName(), true));
            }

            String openId = initEventBuilder.dataRegistry.getString(PreferenceKey.STRING_LAST_OPEN_ID, null);
            // A missing open id is generated from the current time and saved, so the retried init
            // event keeps one id across attempts.
            if (CommonUtils.isNullOrEmpty(openId)) {
                AbxLog.w("getNotSyncedInitRestartLastFirstOpenId is null", true);
                openId = CommonUtils.randomUUIDWithCurrentTime(currentTimeMillis);
                initEventBuilder.saveLastOpenId(openId);
            }

            String initAppKey = initEventBuilder.dataRegistry.getString(PreferenceKey.STRING_APPKEY, null);

            // STRING_PREV_ID is cleared before the event is built and set to openId only after
            // both JSON parts are in place; after a JSONException it stays null.
            initEventBuilder.dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_PREV_ID, null
                    , 5
                    , InitEventBuilder.class.getName(), true));

            JSONObject fullRestartInitEventJson = new JSONObject();

            try {
                // The event has group "abx", an empty name, no previous id and zero values, and is
                // dated with the stored init datetime.
                Event event = new Event(openId, null, "abx", "", null,
                        0L, 0L, initDatetime);

                CommonModel commonModel = new CommonModelBuilder(initEventBuilder.dataRegistry,
                        initEventBuilder.context, initEventBuilder.deviceInfo).build();

                // A default SessionHelper is used instead of the live session state.
                EventModelBuilder eventModelBuilder = new EventModelBuilder(new SessionHelper.Default(), initEventBuilder.dataRegistry);
                eventModelBuilder.event = event;
                EventModel eventModel = eventModelBuilder.build();

                fullRestartInitEventJson.put("common", commonModel.getJson());
                fullRestartInitEventJson.put("evt", eventModel.getJson());
                initEventBuilder.dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_PREV_ID, openId
                        , 5
                        , InitEventBuilder.class.getName(), true));

            } catch (JSONException e) {
                AbxLog.e(e, true);
            }

            // The fourth argument is the stored init datetime; the JSON object may be empty or
            // partial if building it failed.
            return new InitEventModel(sdkInitPayload, initEventBuilder.sdkInfo, initEventBuilder.appInfo,
                    initDatetime, fullRestartInitEventJson, initAppKey);
        } else {
            return initEventBuilder.build();
        }
    }

    @Override
    public Result<Empty> restartSdk(String appKey) {
        try {
            final InitEventModel initEventModel = buildInitEvent(appKey);
            AbxLog.d(initEventModel.getJson().toString(4), true);
            AbxLog.d(initEventModel.getEndpoint(), true);

            final ApiRequest connectionRequest
                    = ((ComponentRegistry) sdk).getApiConnection().build(initEventModel);

            if (new ApiConnection<>().request(connectionRequest)
                    .onSuccess(this::onRestartSuccess).onFailure(this::onRestartFailed).isSucceeded())
                return Success.empty();

        } catch (Exception e) {
            // Any exception while building or sending becomes an error carrying that exception,
            // and neither handler runs.
            AbxLog.e("Restart API Request Error: ", e, true);
            return io.selvedex.sdk.domain.model.Error.of(e);
        }
        return io.selvedex.sdk.domain.model.Error.of("Restart API Request Error");
    }

    @Override
    public Result<Empty> deleteUserData(String appKey) {
        try {
            final InitEventModel initEventModel = new InitEventBuilder(sdk, appKey, InitEventModel.RequestType.DELETE).build();
            AbxLog.d(initEventModel.getJson().toString(4), true);
            AbxLog.d(initEventModel.getEndpoint(), true);

            final ApiRequest connectionRequest
                    = ((ComponentRegistry) sdk).getApiConnection().build(initEventModel);

            if (new ApiConnection<>().request(connectionRequest)
                    .onSuccess(this::onDeleteUserDataSuccess).onFailure(this::onDeleteUserDataFailed).isSucceeded())
                return Success.empty();

        } catch (Exception e) {
            AbxLog.e("Delete API Request Error: ", e, true);
            return io.selvedex.sdk.domain.model.Error.of(e);
        }
        return io.selvedex.sdk.domain.model.Error.of("Delete API Request Error");
    }

    /**
     * These four handlers only log and pass a success flag to the matching result handler; the
     * response or throwable itself is not used.
     */
    private void onRestartSuccess(ApiConnection.ApiConnectionFailure response) {
        AbxLog.d("Restart SDK API connect success!!", true);
        handleRestartResult(true);
    }

    private void onRestartFailed(Throwable throwable) {
        AbxLog.w("Restart SDK API connect failed!!", true);
        handleRestartResult(false);
    }

    private void onDeleteUserDataSuccess(ApiConnection.ApiConnectionFailure response) {
        AbxLog.d("Delete User Data API connect success!!", true);
        handleDeleteResult(true);
    }

    private void onDeleteUserDataFailed(Throwable throwable) {
        AbxLog.w("Delete User Data API connect failed!!", true);
        handleDeleteResult(false);
    }

    @Override
    public void requestDfnId() {
        ApiConnection connection = new ApiConnection(new ApiConnection.ApiConnectionCallback() {
            @Override
            public void onSuccess(String response, int responseCode, Object arg) {
                DataRegistry store = (DataRegistry) arg;
                AbxLog.d("DFN-ID API connect success!! " + response, true);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject data = jsonObject.optJSONObject("data");
                    // optString returns an empty string for a missing key, so a missing data
                    // object and a missing dfn_id both end at the empty check.
                    String dfnId = (data != null) ? data.optString("dfn_id") : null;
                    if (CommonUtils.isNullOrEmpty(dfnId)) {
                        AbxLog.e("DFN-ID is null or empty", true);
                        return;
                    }
                    store.put(new PreferenceEntry(PreferenceKey.STRING_DFN_ID
                            , dfnId
                            , 5
                            , getClass().getName()
                            , true));

                    // The beacon starts only when TV attribution is switched on with the value 1;
                    // startTvAttributionBeacon checks this flag again itself.
                    if (store.getLong(PreferenceKey.LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE, 0L) == 1) {
                        startTvAttributionBeacon(dfnId);
                    }

                } catch (JSONException e) {
                    AbxLog.w(e, true);
                }
            }

            @Override
            public void onFailure(int responseCode, Object arg) {
                AbxLog.d("DFN-ID API connect failed!! " + "responseCode : " + responseCode, true);
            }
        }, prefStore);

        CommonModel commonModel = new CommonModelBuilder(prefStore, context, deviceInfo).build();
        // The request pairs the app and identity info from the common model with the current UTC
        // time in database format.
        DfnIdModel dfnIdModel = new DfnIdModel(commonModel.appInfo, commonModel.identityInfo, CommonUtils.getCurrentUTCInDBFormat());

        try {
            AbxLog.d("dfnidModel : " + dfnIdModel.getJson().toString(4), true);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

        ApiRequest apiRequest = ((ComponentRegistry) sdk).getApiConnection()
                .build(dfnIdModel);
        connection.connect(apiRequest);
    }

    @Override
    public void startTvAttributionBeacon(final String dfnId) {
        if (this.context == null) {
            AbxLog.w("context is null", true);
            return;
        }

        if (CommonUtils.isNullOrEmpty(dfnId)) {
            AbxLog.d("dfnId is null", true);
            return;
        }

        long active = prefStore.getLong(PreferenceKey.LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE, 0L);
        if (active != 1) {
            AbxLog.d("LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE is " + active, true);
            return;
        }

        // Checking for the class by name first means the PCI call below runs only when that
        // library is present in the app.
        if (!CommonUtils.hasClass("com.pci.beacon.PCI")) return;

        AbxLog.i("startTvAttributionBeacon", true);

        // Runs on a new single-thread executor on each call, so the beacon start never blocks the
        // caller; the executor is shut down once the start has run.
        ExecutorService beaconExecutor = Executors.newSingleThreadExecutor();
        beaconExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PCI.with(context).beaconStart(dfnId, "1004");
                } catch (Exception e) {
                    // A failure inside the beacon start is logged as a warning and not reported to
                    // the caller.
                    AbxLog.w(e, true);
                }
            }
        });
        beaconExecutor.shutdown();
    }

    /**
     * Stops the SDK locally after a delete request. The one case left as it is: the state is
     * already DELETE_NOT_SYNCED and this attempt failed too. A success or a first failure both
     * tear everything down, and BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC records which it was.
     */
    public void handleDeleteResult(boolean isSuccess) {

        if (SdkStatus.getSdkState(prefStore) == SdkState.DELETE_NOT_SYNCED && !isSuccess) {
            AbxLog.e("Delete API failed again!", true);
            return;
        }

        // sdk stop 상태로 preference에 저장하기 위해 backup한다.
        final String appKey = prefStore.getString(PreferenceKey.STRING_APPKEY, null);
        final String secretKey = prefStore.getString(PreferenceKey.STRING_SECRETKEY, null);

        // InAppMessage 테이블 삭제
        inAppMessageDao.executor.shutdownNow();
        boolean inAppMessageDbExists = true;
        try {
            // The delete doubles as a check: if it throws, the database is taken as already
            // deleted and the drop statements are skipped.
            inAppMessageDao.deleteAllInAppMessageTable();
        } catch (Exception e) {
            AbxLog.d("InAppMessage DB is already deleted", true);
            inAppMessageDbExists = false;
        }
        if (inAppMessageDbExists) {
            InAppMessageDatabase database = inAppMessageDao.database;
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            // Each table object supplies its own drop statement; all five in-app tables are
            // dropped.
            writableDatabase.execSQL(database.messageTable.getDropQuery());
            writableDatabase.execSQL(database.imageTable.getDropQuery());
            writableDatabase.execSQL(database.triggerTable.getDropQuery());
            writableDatabase.execSQL(database.frequencyCapTable.getDropQuery());
            writableDatabase.execSQL(database.currentFrequencyTable.getDropQuery());
            AbxLog.d("InAppMessage Database is deleted", true);
        }

        if (inAppMessageExecutor != null) {
            // From here on, in-app calls fail their executor check until handleRestartResult
            // installs a new executor.
            inAppMessageExecutor.shutdownNow();
        }
        currentActivity = null;

        // Action History 테이블 삭제
        try {
            SQLiteDatabase actionHistoryDb = actionHistoryDao.database.getWritableDatabase();
            // IF EXISTS lets a repeat call pass when the table is already gone; any other error is
            // logged and the rest still runs.
            actionHistoryDb.execSQL("DROP TABLE IF EXISTS ActionHistory");
            AbxLog.d("ActionHistory Database is deleted", true);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }

        if (actionHistoryExecutor != null) {
            actionHistoryExecutor.shutdownNow();
        }

        // The cache and pending maps are replaced with new empty ones and the stored preferences
        // are cleared, so the puts below start from an empty store.
        prefStore.cache = new ConcurrentHashMap<>();
        prefStore.pendingValues = new HashMap<>();
        prefStore.preferences.clear();
        dropWaitingEvents();

        // Mirrors the API 21 check in registerWifiCallback; without a registered callback there is
        // nothing to unregister.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        }

        // Example: a successful delete stores stopped true and server sync true; a first failure
        // stores stopped true and server sync false.
        prefStore.put(new PreferenceEntry(PreferenceKey.BOOLEAN_IS_SDK_STOPPED, true
                , 5
                , RepositoryImpl.class.getName(), true));
        prefStore.put(new PreferenceEntry(PreferenceKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, isSuccess
                , 5
                , RepositoryImpl.class.getName(), true));

        // 백업한 appKey, secretKey를 복구한다.
        prefStore.put(new PreferenceEntry(PreferenceKey.STRING_APPKEY, appKey
                , 5
                , RepositoryImpl.class.getName(), true));
        prefStore.put(new PreferenceEntry(PreferenceKey.STRING_SECRETKEY, secretKey
                , 5
                , RepositoryImpl.class.getName(), true));

        // Makes the stopped flags and the restored keys persistent.
        prefStore.commit();
    }

    /**
     * Leaves everything as it is only when the state is INIT_RESTART_NOT_SYNCED and this attempt
     * failed again. Example: a failure from any other state stores stopped false and server sync
     * true; a success stores stopped false and server sync false.
     */
    public void handleRestartResult(boolean isSuccess) {

        if (SdkStatus.getSdkState(prefStore) == SdkState.INIT_RESTART_NOT_SYNCED && !isSuccess) {
            AbxLog.e("Initialize restart failed again!", true);
            return;
        }

        if (isSuccess) {
            // Removes the saved restart datetime, so the next unsynced restart in buildInitEvent
            // takes a fresh time.
            prefStore.put(new PreferenceEntry(PreferenceKey.STRING_INIT_RESTART_EVENT_DATETIME
                    , null
                    , 5
                    , RepositoryImpl.class.getName(), true));

            // Tables and executors are recreated only when the state is not NORMAL, that is after
            // handleDeleteResult has torn them down.
            if (SdkStatus.getSdkState(prefStore) != SdkState.NORMAL) {
                // in App Message 데이터
                inAppMessageDao.executor = Executors.newSingleThreadExecutor();
                InAppMessageDatabase database = inAppMessageDao.database;
                SQLiteDatabase writableDatabase = database.getWritableDatabase();
                // The create statements come from the same table objects whose drop statements
                // handleDeleteResult ran.
                writableDatabase.execSQL(database.messageTable.getCreateQuery());
                writableDatabase.execSQL(database.imageTable.getCreateQuery());
                writableDatabase.execSQL(database.triggerTable.getCreateQuery());
                writableDatabase.execSQL(database.frequencyCapTable.getCreateQuery());
                writableDatabase.execSQL(database.currentFrequencyTable.getCreateQuery());
                AbxLog.d("InAppMessage Database is created", true);

                // A new in-app executor makes the in-app entry points accept work again.
                inAppMessageExecutor = Executors.newSingleThreadExecutor();


                // Action History 데이터
                try {
                    // IF NOT EXISTS leaves an existing table untouched; the schema here must match
                    // what ActionHistoryDao reads and writes.
                    actionHistoryDao.database.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS ActionHistory (HistoryId TEXT UNIQUE, ActionType TEXT ,TimeStamp INT, StepId TEXT, CycleTime TEXT, Contents TEXT, CampaignRevisionNO INT, CampaignId TEXT, GroupCode TEXT, IsServerSynced INT DEFAULT 0, IsRead INT DEFAULT 0)");
                    AbxLog.d("ActionHistory Database is created", true);
                } catch (Exception e) {
                    AbxLog.e(e, true);
                }

                // A new action history executor makes the action history entry points accept work
                // again.
                actionHistoryExecutor = Executors.newSingleThreadExecutor();
            }
        }

        prefStore.put(new PreferenceEntry(PreferenceKey.BOOLEAN_IS_SDK_STOPPED, false
                , 5
                , RepositoryImpl.class.getName(), true));
        prefStore.put(new PreferenceEntry(PreferenceKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, !isSuccess
                , 5
                , RepositoryImpl.class.getName(), true));

        prefStore.commit();
    }

    /*
     *   Action History
     * */

    @Override
    public void getActionHistory(final @Nullable String authorization, ActionHistoryIdType idType, List<String> actionHistoryIds,
                                 final Completion<Result<List<ActionHistory>>> completion) {
        // Each action history entry point rejects the call at once with an error when its executor
        // is missing or shut down; otherwise the work is queued.
        if (actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        // The server fetch runs on the action history executor, after any earlier action history
        // tasks.
        actionHistoryExecutor.submit(() -> fetchActionHistoryFromServer(idType, actionHistoryIds, authorization, completion));
    }

    @Override
    public void getLocalActionHistory(int page, int pageSize, List<String> actionGroupCodeList, Completion<Result<List<ActionHistory>>> completion) {
        if (actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        actionHistoryExecutor.submit(() -> fetchLocalActionHistory(completion, page, pageSize, actionGroupCodeList));
    }

    @Override
    public void getActionHistoryByIds(List<String> actionHistoryIds, Completion<Result<List<ActionHistory>>> completion) {
        if (actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        actionHistoryExecutor.submit(() -> fetchActionHistoryByIds(completion, actionHistoryIds));
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        if (actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        actionHistoryExecutor.submit(() -> deleteSyncedActionHistory(completion));
    }

    @Override
    public void deleteActionHistory(final @Nullable String authorization, final String actionId, final long timestamp,
                                    final Completion<Result<Empty>> completion) {
        if (actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        actionHistoryExecutor.submit(() -> deleteActionHistoryInternal(actionId, timestamp, completion, authorization));
    }

    @Override
    public void deleteAllActionHistory(final @Nullable String authorization, final @Nullable ActionHistoryIdType idType,
                                       final Completion<Result<Empty>> completion) {
        if (actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        actionHistoryExecutor.submit(() -> deleteAllActionHistoryInternal(completion, idType, authorization));
    }

    @Override
    public void savePushNotification(String actionLog) {
        if (actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            return;
        }
        actionHistoryExecutor.submit(() -> saveNotificationAlert(actionLog));
    }

    @Override
    public void clearActionHistory() {
        if (actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            return;
        }
        actionHistoryExecutor.submit(this::clearActionHistoryTable);
    }

    /**
     * Drops the events still waiting to be sent, in memory and stored: they are the data of the
     * user who asked to be forgotten or deleted.
     */
    private void dropWaitingEvents() {
        // Runs only when the provider yields a queue; save writes the emptied queue and buffer
        // back to storage.
        ValueChain.of(((ComponentRegistry) sdk).eventQueueProvider::get).ifPresent(eventQueue -> {
            eventQueue.queue.clear();
            eventQueue.buffer.events.clear();
            eventQueue.save();
        });
    }

    @Override
    public void requestGdprForget() {
        dropWaitingEvents();
        try {
            ApiConnection connection = new ApiConnection(new ApiConnection.ApiConnectionCallback() {
                @Override
                public void onSuccess(String response, int responseCode, Object arg) {
                    DataRegistry store = (DataRegistry) arg;
                    AbxLog.d("GDPR connect success!!", true);

                    store.put(new PreferenceEntry(PreferenceKey.LONG_GDPR_FORGETME, 1L
                            , 5
                            , getClass().getName(), true));
                    store.put(new PreferenceEntry(PreferenceKey.LONG_GDPR_FORGETME_SERVER_SYNC, 1L
                            , 5
                            , getClass().getName(), true));
                }

                @Override
                public void onFailure(int responseCode, Object arg) {
                    DataRegistry store = (DataRegistry) arg;
                    AbxLog.d("GDPR connect failed!! " + "responseCode : " + responseCode, true);

                    store.put(new PreferenceEntry(PreferenceKey.LONG_GDPR_FORGETME, 1L
                            , 5
                            , getClass().getName(), true));
                    store.put(new PreferenceEntry(PreferenceKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0L
                            , 5
                            , getClass().getName(), true));
                }
            }, prefStore);

            // Any exception while building, logging or sending is logged, and the commit below
            // still runs.
            GdprModel gdprModel = new GdprModelBuilder(prefStore).build();
            AbxLog.d("GDPRModel : " + gdprModel.getJson().toString(4), true);

            ApiRequest apiRequest = ((ComponentRegistry) sdk).getApiConnection()
                    .build(gdprModel);
            connection.connect(apiRequest);
        } catch (Exception e) {
            AbxLog.e("GDPR Request Error: ", e, true);
        }

        prefStore.commit();
    }

    /**
     * logEvent with multiple properties
     *
     * @param eventName         Event name
     * @param parameterPropList JSONObject list for event parameter
     */
    @Override
    public void logEventWithProperties(String eventName, final List<JSONObject> parameterPropList) {
        // Each JSONObject in the list becomes one event in group "abx". All events of the batch
        // share one open id, previous id, order numbers and datetime and differ only in
        // "abx:page", which counts 1, 2, 3 for a list of three.
        if (eventFilter.shouldDrop(eventName, "abx")) return;

        // 블락여부 판단
        Boolean blocked = ValueChain.of(sdk::getEventRule)
                .map(eventRule -> {
                    // The rule key is "abx:" plus the event name; the shared isBlockedEvent is not
                    // used here.
                    return eventRule.isBlocked("abx:" + eventName);
                }).orElse(Boolean.FALSE);

        if (blocked) return;

        long currentTime = System.currentTimeMillis();
        // One id and one timestamp for the whole batch, taken before the loop.
        String openId = CommonUtils.randomUUIDWithCurrentTime(currentTime);
        String datetime = CommonUtils.getCurrentUTCInDBFormat(currentTime);
        // The previous id is read once, so every page points back to the event logged before the
        // batch, not to the page before it.
        String previousId = prefStore.getString(PreferenceKey.STRING_PREV_ID, null);

        long sessionOrderNo = prefStore.getLong(PreferenceKey.LONG_SESSION_ORDER_NO);
        long eventOrderNo = prefStore.getLong(PreferenceKey.LONG_EVENT_ORDER_NO);

        int page = 1;
        for (JSONObject params : parameterPropList) {
            try {
                JSONObject pageJsonObj = new JSONObject();
                pageJsonObj.put("abx:page", page);
                // The page number goes through parseValueWithDataType with PREFIX, and that string
                // form is stored.
                JSONObject pageFixedJSObj = CommonUtils.parseValueWithDataType(pageJsonObj, CommonUtils.FixType.PREFIX);
                // Writes "abx:page" into the caller's JSONObject, so the caller's objects are
                // changed.
                params.put("abx:page", pageFixedJSObj.getString("abx:page"));
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }

            Event event = new Event(openId, previousId, "abx", eventName,
                    CommonUtils.getMapFromJSONObject(params), 0L
                    , 0L, sessionOrderNo, eventOrderNo, datetime);

            EventModel eventModel = createEventModel(event);
            if (eventModel == null) {
                AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
                // A null model stops the loop: earlier pages stay queued, later pages are lost,
                // and STRING_PREV_ID is not updated.
                return;
            }
            ValueChain.of(sdk::getEventSubscriber).ifPresent(eventSubscriber -> eventSubscriber.addEvent(eventModel));
            page++;
        }
        // Runs even for an empty list, so STRING_PREV_ID then takes an id that no queued event
        // carries.
        prefStore.put(new PreferenceEntry(PreferenceKey.STRING_PREV_ID, openId
                , 5
                , RepositoryImpl.class.getName(), true));
    }

    /**
     * Runs on the action history executor. Received histories are saved locally before the list is
     * returned, and after connect returns the latest server timestamp is read and applied.
     */
    private void fetchActionHistoryFromServer(ActionHistoryIdType idType, List<String> actionHistoryIds,
                                              final @Nullable String authorization, final Completion completion) {
        HashMap<String, String> headers = new HashMap<>();

        ActionHistoryRequestModel actionHistoryRequestModel
                = new ActionHistoryRequestBuilder(prefStore, context, deviceInfo, sdk, idType, actionHistoryIds,
                0, 0, 0L).build();

        try {
            AbxLog.d(actionHistoryRequestModel.getJson().toString(4), true);
            AbxLog.d(ApiUrls.actionHistoryListUrl, true);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

        if (authorization != null) {
            headers.put("Authorization", authorization);
        }

        ApiRequest connectionRequest
                = ((ComponentRegistry) sdk).getApiConnection().withHeaders(headers).build(actionHistoryRequestModel);

        ApiConnection apiConnection = new ApiConnection(new ApiConnection.ApiConnectionCallback() {
            @Override
            public void onSuccess(String response, int responseCode, Object arg) {
                ActionHistoryDao actionHistoryDao = (ActionHistoryDao) arg;
                if (completion == null) {
                    AbxLog.d("completion is null", true);
                    return;
                }
                // An empty or null body is an error, but a body that fails to parse or has no
                // "histories" array yields an empty list reported as success.
                if (CommonUtils.isNullOrEmpty(response)) {
                    completion.handle(ActionHistoryError.NULL_RESPONSE_ERROR.getError());
                    return;
                }
                JSONArray jsonArray;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    jsonArray = jsonObject.optJSONArray("histories");
                } catch (JSONException e) {
                    AbxLog.e(e, true);
                    jsonArray = new JSONArray();
                }
                if (jsonArray == null) {
                    jsonArray = new JSONArray();
                }
                AbxLog.d(jsonArray.toString(), true);
                // Saved before conversion, so the local table holds the histories even when the
                // completion is null.
                actionHistoryDao.saveActionHistories(jsonArray);

                List<ActionHistory> actionHistories = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); ++i) {
                    // Each entry is converted with true as the second argument.
                    actionHistories.add(ActionHistory.fromJSONObject(jsonArray.optJSONObject(i), true));
                }

                completion.handle(Success.of(actionHistories));
            }

            @Override
            public void onFailure(int responseCode, Object arg) {
                if (completion == null) {
                    AbxLog.d("completion is null", true);
                    return;
                }
                completion.handle(ActionHistoryError.SYNC_SERVER_ERROR.getError());
            }
        }, actionHistoryDao);
        apiConnection.connect(connectionRequest);

        Result<Long> lastServerTimeStamp;
        try {
            // Exceptions while reading the timestamp become SQLITE_QUERY_ERROR, which is only
            // logged.
            lastServerTimeStamp = Success.of(actionHistoryDao.database.getLastServerTimeStamp());
        } catch (Exception e) {
            lastServerTimeStamp = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        lastServerTimeStamp
                .onSuccess(timestamp -> saveLastServerTimeStamp(timestamp))
                .onFailure(result -> AbxLog.d("getLastServerTimeStamp failed!", true));
    }

    private void saveLastServerTimeStamp(Long timestamp) {
        AbxLog.d("getLastServerTimeStamp : " + timestamp, true);

        try {
            // Applies the timestamp through the action history database.
            actionHistoryDao.database.applyServerTimeStamp(timestamp);
        } catch (Exception e) {
            // A failure to mark the rows leaves them unsynced and is not reported.
        }
    }

    private void fetchLocalActionHistory(Completion completion, int page, int pageSize, List actionGroupCodeList) {
        Result result;
        try {
            // Any exception from the query becomes SQLITE_QUERY_ERROR; the completion is called
            // once either way.
            result = Success.of(actionHistoryDao.database.getActionHistories(page, pageSize, actionGroupCodeList));
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        completion.handle(result);
    }

    private void fetchActionHistoryByIds(Completion completion, List actionHistoryIds) {
        Result result;
        try {
            // Same pattern as fetchLocalActionHistory, filtered by the given ids.
            result = Success.of(actionHistoryDao.database.getActionHistoriesByIds(actionHistoryIds));
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        completion.handle(result);
    }

    private void deleteSyncedActionHistory(Completion completion) {
        // The completion gets the DAO's result unchanged.
        completion.handle(actionHistoryDao.deleteAllActionHistoryInLocalDB());
    }

    private void deleteActionHistoryInternal(String actionId, long timestamp, Completion completion, String authorization) {
        Result result;
        try {
            // Local deletion comes first; if it fails, no server request is made.
            actionHistoryDao.database.deleteActionHistory(actionId, timestamp);
            result = Success.empty();
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        if (!result.isSucceeded()) {
            completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
            return;
        }

        ActionHistoryApiModel actionHistoryApiModel = null;
        try {
            // The API model carries the action id and timestamp, with no id type.
            actionHistoryApiModel = new ActionHistoryApiBuilder(prefStore, context, deviceInfo, sdk,
                    null, actionId, timestamp).build();
        } catch (Exception e) {
            AbxLog.e(e, true);
            completion.handle(io.selvedex.sdk.domain.model.Error.of(e));
            return;
        }

        if (actionHistoryApiModel == null) {
            completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        if (authorization != null) {
            headers.put("Authorization", authorization);
        }

        try {
            AbxLog.d(actionHistoryApiModel.getJson().toString(4), true);
            AbxLog.d(actionHistoryApiModel.getEndpoint(), true);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

        // Built as a delete request; the completion is called from the connection callback, whose
        // arg is null.
        ApiRequest connectionRequest = ((ComponentRegistry) sdk).getApiConnection().withHeaders(headers)
                .buildDeleteRequest(actionHistoryApiModel);

        ApiConnection apiConnection = new ApiConnection(new ApiConnection.ApiConnectionCallback() {
            @Override
            public void onSuccess(String response, int responseCode, Object arg) {
                AbxLog.d("deleteActionHistory connect success!!", true);
                if (completion == null) {
                    AbxLog.d("completion is null", true);
                } else {
                    completion.handle(Success.empty());
                }
            }

            @Override
            public void onFailure(int responseCode, Object arg) {
                AbxLog.w("deleteActionHistory connect failed!!", true);
                if (completion == null) {
                    AbxLog.d("completion is null", true);
                } else {
                    completion.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
                }
            }
        }, null);
        apiConnection.connect(connectionRequest);
    }

    private void deleteAllActionHistoryInternal(Completion completion, ActionHistoryIdType idType, String authorization) {
        // SQLite 액션히스토리 삭제
        Result result = actionHistoryDao.deleteAllActionHistoryInLocalDB();
        if (!result.isSucceeded()) {
            completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
            return;
        }

        // 서버 액션히스토리 삭제
        ActionHistoryApiModel actionHistoryApiModel = null;
        try {
            actionHistoryApiModel = new ActionHistoryApiBuilder(prefStore, context, deviceInfo, sdk,
                    idType, null, 0L).build();
        } catch (Exception e) {
            AbxLog.e(e, true);
            completion.handle(io.selvedex.sdk.domain.model.Error.of(e));
            return;
        }

        if (actionHistoryApiModel == null) {
            completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        if (authorization != null) {
            headers.put("Authorization", authorization);
        }

        ApiRequest connectionRequest
                = ((ComponentRegistry) sdk).getApiConnection().withHeaders(headers).buildDeleteRequest(actionHistoryApiModel);

        try {
            AbxLog.d(actionHistoryApiModel.getJson().toString(4), true);
            AbxLog.d(actionHistoryApiModel.getEndpoint(), true);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

        // A synchronous request whose success and failure handlers only log; isSucceeded alone
        // decides which result the completion gets.
        if (new ApiConnection<>().request(connectionRequest).onSuccess((response -> {
            AbxLog.d("deleteAllActionHistory connect success!!", true);
        }))
                .onFailure(throwable -> {
                    AbxLog.d("deleteAllActionHistory connect failed!!", true);
                }).isSucceeded()) {
            completion.handle(Success.empty());
        } else {
            completion.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
        }
    }

    /**
     * Runs on the action history executor. A payload without a custom_alert object throws inside
     * the try and is only logged, so no row is saved.
     */
    private void saveNotificationAlert(String alert) {
        try {
            JSONObject pushJson = new JSONObject(alert);
            JSONObject customAlert = pushJson.getJSONObject("custom_alert");
            String language = CommonUtils.getLanguage(actionHistoryDao.context);
            JSONObject localizedAlert;
            // Lookup order: the full language string, then its first two characters, then the
            // top-level "alert" object, else an empty object. For example, if the language is
            // "en_US" and custom_alert holds only "en", the second branch picks "en".
            if (customAlert.has(language)) {
                localizedAlert = customAlert.getJSONObject(language);
            } else if (customAlert.has(language.substring(0, 2))) {
                localizedAlert = customAlert.getJSONObject(language.substring(0, 2));
            } else if (pushJson.has("alert")) {
                localizedAlert = pushJson.getJSONObject("alert");
            } else {
                localizedAlert = new JSONObject();
            }
            // optString gives an empty string for any missing field.
            String title = localizedAlert.optString("title");
            String body = localizedAlert.optString("body");
            String image = localizedAlert.optString("img");
            String largeIcon = localizedAlert.optString("large_icon");
            String bigTextTitle = localizedAlert.optString("big_text_title");
            String bigTextBody = localizedAlert.optString("big_text_body");
            String summaryText = localizedAlert.optString("summary_text");
            String campaignId = pushJson.optString("abx:gf:campaign_id");
            String stepId = pushJson.optString("abx:gf:step_id");
            String cycleTime = pushJson.optString("abx:gf:cycle_time");
            // A missing notification_id reads as 0, giving the history id "PUSH_ANDROID::0".
            long notificationId = pushJson.optLong("notification_id");
            String historyId = "PUSH_ANDROID::" + notificationId;
            int campaignRevisionNo = pushJson.optInt("abx:gf:campaign_revision_no");
            JSONObject deepLinkJson = pushJson.optJSONObject("deep_link_json");
            String deepLinkUrl = pushJson.optString("deep_link_url");
            long currentTime = System.currentTimeMillis();
            ActionContent actionContent = new ActionContent(notificationId, title, null, body, bigTextTitle, bigTextBody,
                    summaryText, largeIcon, image, deepLinkJson, deepLinkUrl, false,
                    null, new ArrayList<>());
            // Saved with the current time, an empty group code and both flags false.
            actionHistoryDao.database.insertActionHistory(historyId, "PUSH_ANDROID", actionContent.getJson().toString(),
                    currentTime, campaignId, campaignRevisionNo, stepId, cycleTime, "", false,
                    false);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    private void clearActionHistoryTable() {
        Result<Empty> result;
        try {
            AbxLog.d("clearAllActionHistoryInLocalDB: Deleted row count = "
                    + actionHistoryDao.database.getWritableDatabase().delete("ActionHistory", "1", null), true);
            result = Success.empty();
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        // The result is only logged; no caller is told whether the clear worked.
        result.onSuccess(empty -> AbxLog.d("clearAllActionHistoryInLocalDB onSuccess!", true))
                .onFailure(e -> AbxLog.d("clearAllActionHistoryInLocalDB onFailure: " + e.getMessage(), true));
    }
}
