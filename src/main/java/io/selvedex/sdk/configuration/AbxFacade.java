package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.igaworks.v2.core.AdBrixRm;
import com.igaworks.v2.core.push.notification.AbxPushReceiver;

import io.selvedex.sdk.core.ComponentRegistry;
import io.selvedex.sdk.core.DeeplinkTracker;
import io.selvedex.sdk.core.DeferredDeeplinkTracker;
import io.selvedex.sdk.core.InAppMessageAutoFetchTracker;
import io.selvedex.sdk.core.InAppMessageClickTracker;
import io.selvedex.sdk.core.OsPushEnableTracker;
import io.selvedex.sdk.core.SdkComponents;
import io.selvedex.sdk.core.StateHolder;
import io.selvedex.sdk.core.ValueChain;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.session.AbxContext;
import io.selvedex.sdk.session.InitializingState;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.EventCheck;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.UserProperties;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.exception.NotInitializedException;
import io.selvedex.sdk.function.ObjectMapper;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.push.NotificationData;
import io.selvedex.sdk.push.PushController;
import io.selvedex.sdk.pushdata.LocalPushSchedule;
import io.selvedex.sdk.remotepush.RemotePushModel;
import io.selvedex.sdk.notification.BigPictureNotificationBuilder;
import io.selvedex.sdk.notification.BigTextNotification;
import io.selvedex.sdk.notification.PushNotificationBuilder;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.pushutils.PushScheduler;
import io.selvedex.sdk.helper.AndroidHelper;
import io.selvedex.sdk.deeplink.DeeplinkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the selvedex SDK internals.
 * AbxFacade initializes the controller, the components and the push handling,
 * and forwards public requests to the appropriate handler.
 */
public class AbxFacade {

    public Context context;
    public SdkConfiguration controller = new SdkController();
    public SdkComponents core = null;
    /**
     * An object for controlling push listeners.
     */
    public PushController pushController = null;
    public NotificationData pushBridge = null;

    /**
     * Sets the server mode, initializes the components and the controller,
     * and prepares push handling.
     *
     * @param internalContext Context object.
     */
    public AbxFacade(
            Context internalContext,
            String appKey,
            String secretKey,
            SdkComponents components
    ) throws SdkComponents.InitializationException
    {
        context = internalContext;

        // Runs before components are attached so that every request built during initialisation
        // already sees the endpoints for the configured server mode and region.
        setServerMode(internalContext);
        if (null == components) {
            core = new ComponentRegistry();
        } else {
            core = components;
        }

        ((ComponentRegistry) core).initialize(internalContext, this, controller);
        // The controller must be wired before the push bridge and before initialize(), which rely
        // on its data registry and queues.
        initController(core);

        pushController = PushController.getInstance();
        pushBridge = new NotificationData(this, ((ComponentRegistry) core).getPushStorage());
        // The push controller is a shared instance and keeps a reference back to this facade;
        // processPushOpen reaches pushEventTracking through it.
        pushController.setFacade(this);

        ((SdkController) controller).initialize(internalContext, appKey, secretKey);
    }

    /**
     * Initializes the controller's fields from the given components.
     * On failure the SDK is disabled.
     *
     * @param components
     */
    public final void initController(SdkComponents components) {
        ((SdkController) controller).components     = components;
        ((SdkController) controller).lifecycle      = ((ComponentRegistry) components).getLifecycleHandler();
        ((SdkController) controller).executor       = Executors.newSingleThreadExecutor();
        ((SdkController) controller).resumeQueue    = new ConcurrentLinkedQueue<>();
        ((SdkController) controller).commandQueue   = new ConcurrentLinkedQueue<>();

        // If any provider fails, the SDK is disabled instead of the exception reaching the
        // constructor's caller; executor and queues are already in place by then.
        try {
            ((SdkController) controller).dataRegistry   = ((ComponentRegistry)((SdkController) controller).components).getDatabase();
            ((SdkController) controller).registerListeners();
            ((SdkController) controller).configStore = ((ComponentRegistry) components).getConfigStore();
            ((SdkController) controller).abxContext = new InitializingState(
                    ((SdkController) controller).components,
                    ((SdkController) controller).configStore
            );
        } catch (Exception err) {
            ((SdkController) controller).lifecycle.reportError(err.toString());
            ((SdkController) controller).disableSdk("Cannot start controller.");
        }
    }

    /**
     * Adds an observer to track deeplink events.
     *
     * <p>The observer will receive the deeplink as a {@link String}.</p>
     *
     * @param observer The observer to add to the deeplink tracking observable.
     */
    public void addObserverToDeeplinkPostingObservable(IObserver<String> observer) {
        DeeplinkTracker.Holder.INSTANCE.observers.add(observer);
    }


    /**
     * Adds an observer to track deferred deeplink events.
     *
     * <p>The observer will receive the deferred deeplink as a {@link String}.</p>
     *
     * @param observer The observer to add to the deferred deeplink tracking observable.
     */
    public void addObserverToDeferredDeeplinkPostingObservable(IObserver<String> observer) {
        DeferredDeeplinkTracker.Holder.INSTANCE.observers.add(observer);
    }

    /**
     * Adds an observer to track in-app message auto-fetch events.
     *
     * <p>The observer will receive the fetch {@link Result}.</p>
     *
     * @param observer The observer to add to the in-app message auto-fetch tracking observable.
     */
    public void addObserverToInAppMessageAutoFetchObservable(IObserver<Result<Empty>> observer) {
        InAppMessageAutoFetchTracker.Holder.INSTANCE.observers.add(observer);
    }

    /**
     * Adds an observer to track in-app message click event posting.
     *
     * <p>The observer will receive a {@link HashMap} containing the tracked data.</p>
     *
     * @param observer The observer to add to the in-app message click event posting observable.
     */
    public void addObserverToInAppMessageClickPostingObservable(IObserver<HashMap<String, Object>> observer) {
        InAppMessageClickTracker.Holder.INSTANCE.observers.add(observer);
    }

    /**
     * Adds an observer to track OS push enablement events.
     *
     * <p>The observer will receive a {@link Boolean}
     * indicating whether OS push is enabled or disabled.</p>
     *
     * @param observer The observer to add to the OS push enablement tracking observable.
     */
    public void addObserverToOsPushEnableObservable(IObserver<Boolean> observer) {
        OsPushEnableTracker.Holder.INSTANCE.observers.add(observer);
    }

    /**
     * Cancels a previously registered client push event, unless the SDK is disabled.
     *
     * @param context The context from which this method is called.
     * @param eventID The ID of the event to be canceled.
     */
    public void cancelClientPushEvent(Context context, int eventID) {
        if(isSelvedexDisabled()){
            return;
        }
        PushScheduler.cancel(context, eventID, pushBridge);
    }

    /**
     * Cancels all registered local push notifications, unless the SDK is disabled.
     *
     * @param context The context from which this method is called.
     */
    public void cancelClientPushEventAll(Context context) {
        if(isSelvedexDisabled()){
            return;
        }
        List<LocalPushSchedule> localPushSchedules = getRegisteredLocalPushNotification();
        // Reads the stored schedules once and cancels each by event ID; each cancel checks the
        // disabled state again.
        for (LocalPushSchedule localPushSchedule : localPushSchedules) {
            cancelClientPushEvent(context, localPushSchedule.eventId);
        }
    }


    /**
     * Checks if a notification with the given notification ID is a duplicate.
     *
     * <p>The stored list of notification IDs is searched for the given ID. If it is not
     * found, the ID is appended to the stored list.</p>
     *
     * @param notificationId The notification ID to be checked.
     *
     * @return True if the notification ID is a non-zero ID already stored, false otherwise.
     */
    public boolean checkDuplicatedNotification(int notificationId) {
        if (controller == null) {
            return false;
        }

        ((SdkController) controller).dataRegistry.getClass();
        String notiIds = "";
        JSONArray array = new JSONArray();

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;
            // A missing entry yields null, which the empty check below treats like an empty list,
            // so the first ID starts a fresh array.
            notiIds = dataRegistry.getString(
                    PreferenceKey.STRING_ABX_NOTIFICATION_ID,
                    null
            );
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
            notiIds = "";
        }

        if(!CommonUtils.isNullOrEmpty(notiIds)){
            try {
                array = new JSONArray(notiIds);
                for (int idx = 0; idx < array.length(); ++idx) {
                    int notiId = array.getInt(idx);
                    // A stored ID of 0 never counts as a duplicate, so notifications without a
                    // real ID are always shown, although the 0 is still appended to the stored
                    // list below.
                    if (notiId != 0 && notiId == notificationId) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                AbxLog.d("Invalid json array", true);
                AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                // A corrupt stored list is not replaced here; the method answers "not a duplicate"
                // and leaves the stored value as it was.
                return false;
            }
        }

        // Only reached when the ID was not found (or nothing was stored yet), so each
        // non-duplicate ID is recorded once; the whole list is rewritten as one JSON string, e.g.
        // "[12,37]" becomes "[12,37,51]".
        array.put(notificationId);

        ((SdkController) controller).dataRegistry.put(
                new PreferenceEntry(
                        PreferenceKey.STRING_ABX_NOTIFICATION_ID,
                        array.toString(),
                        5,
                        "com.igaworks.v2.core.push.PushController",
                        true
                )
        );

        return false;
    }


    /**
     * Posts a clear all action history request on the local database.
     *
     * <p>This method sends a request to clear all stored action histories from the local database.</p>
     */
    public void clearAllActionHistoryInLocalDB() {
        ((SdkController) controller).submit(SdkController.Command.CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB);
    }


    /**
     * Posts a clear synced action history request on the local database with a completion listener.
     *
     * <p>This method sends a request to clear only the synced action histories from the local database.
     * It also accepts a completion listener to handle the completion of the operation.</p>
     *
     * @param completion The completion listener for handling the result of the operation.
     */
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        ((SdkController) controller).submit(SdkController.Command.CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB, completion);
    }


    /**
     * Clears the user properties by posting a clear user property request.
     *
     * <p>This method sends a request to clear the user properties stored in the SDK.</p>
     */
    public void clearUserProperties() {
        ((SdkController) controller).submit(SdkController.Command.CLEAR_USER_PROPERTY);
    }


    /**
     * Performs deep linking for the given activity.
     *
     * <p>This method sets the current context to the application context of the given activity
     * and, if no first open has been recorded yet, posts a deep link request to the SDK.</p>
     *
     * @param activity The activity for which deep linking should be performed.
     */
    public void deeplink(Activity activity) {
        // The application context replaces the stored one so later calls outside the activity
        // still have a context.
        this.context = activity.getApplicationContext();
        // The deeplink is forwarded only while isFirstOpenPending() reports that no first-open
        // ID is stored yet.
        if(!isFirstOpenPending()) {
            ((SdkController) controller).submit(SdkController.Command.DEEPLINK, activity);
        }
    }

    /**
     * Performs deep linking with the given intent.
     *
     * <p>If no first open has been recorded yet, this method posts a deep link with intent
     * request to the SDK.</p>
     *
     * @param intent The intent containing the deep link information.
     */
    public void deeplinkWithIntent(Intent intent) {
        if(!isFirstOpenPending()) {
            ((SdkController) controller).submit(SdkController.Command.DEEPLINK_WITH_INTENT, intent);
        }
    }


    /**
     * Posts a request to delete an action history.
     *
     * @param ownerID The ID of the owner of the action history.
     * @param actionId The id of the action history.
     * @param timestamp The timestamp associated with the action history.
     * @param completion The completion listener to handle the result.
     */
    public void deleteActionHistory(String ownerID, String actionId, long timestamp, Completion<Result<Empty>> completion) {
        ((SdkController) controller).submit(SdkController.Command.DELETE_ACTION_HISTORY, ownerID, actionId, timestamp, completion);
    }

    /**
     * Posts a request to delete all action history.
     *
     * @param ownerID The ID of the owner of the action history.
     * @param ownerType The type of the owner of the action history.
     * @param completion The completion listener to handle the result.
     */
    public void deleteAllActionHistory(String ownerID, ActionHistoryIdType ownerType, Completion<Result<Empty>> completion) {
        ((SdkController) controller).submit(SdkController.Command.DELETE_ALL_ACTION_HISTORY, ownerID, ownerType, completion);
    }

    /**
     * Posts a request to delete all in-app message DB contents.
     *
     * <p>This method sends a request to delete all in-app message DB contents.</p>
     */
    public void deleteAllInAppMessageDBContents() {
        ((SdkController) controller).submit(SdkController.Command.DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS);
    }

    /**
     * Posts a request to delete all user data and stop the SDK.
     *
     * @param region The region associated with the user data.
     * @param successCompletion The completion handler for a successful operation.
     * @param failCompletion The completion handler for a failed operation.
     */
    public void deleteUserDataAndStopSDK(String region, Runnable successCompletion, Runnable failCompletion) {
        ((SdkController) controller).submit(SdkController.Command.DELETE_USER_DATA_AND_STOP_SDK, region, successCompletion, failCompletion);
    }


    /**
     * Disables the SDK.
     *
     * @param reason The reason for disabling the SDK.
     */
    public void disableSDK(String reason) {
        ((SdkController) controller).disableSdk(reason);
    }

    /**
     * Logs a custom event with the given event name.
     *
     * @param eventName The name of the custom event to be logged.
     */
    public void event(String eventName) {

        ((SdkController) controller).logKeyValue("custom",eventName);

        // Plain custom events carry no properties and the two numeric fields are zero.
        Event event = new Event(
                "custom",
                eventName,
                null,
                0,
                0
        );

        ((SdkController) controller).logEvent(event);
    }

    /**
     * Posts a request to fetch action histories from the server.
     *
     * @param ownerID     The ID of the owner for which action histories are requested.
     * @param ownerType   The type of the owner for which action histories are requested.
     * @param userIDArray The list passed along with the request.
     * @param completion  The completion listener to handle the response or error.
     */
    public void fetchActionHistoryFromServer(String ownerID, ActionHistoryIdType ownerType, List<String> userIDArray, Completion<Result<List<ActionHistory>>> completion) {
        ((SdkController) controller).submit(SdkController.Command.FETCH_ACTION_HISTORY_FROM_SERVER, ownerID, ownerType, userIDArray, completion);
    }


    /**
     * Posts a command to fetch in-app messages.
     *
     * @param completion The handler for the operation's completion or failure.
     */
    public void fetchInAppMessage(Completion<Result<Empty>> completion) {
        ((SdkController) controller).submit(SdkController.Command.FETCH_IN_APP_MESSAGE, completion);
    }


    /**
     * Posts a command to flush all events.
     *
     * @param completion The completion to handle the operation's completion or failure.
     */
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        ((SdkController) controller).submit(SdkController.Command.FLUSH_ALL_EVENTS, completion);
    }


    /**
     * Posts a GDPR forget-me command to the controller.
     */
    public void gdprForgetMe() {
        ((SdkController) controller).submit(SdkController.Command.GDPR_FORGET_ME);
    }


    /**
     * Returns the stored notification colour, or -1 when there is none or the registry cannot be
     * read.
     */
    public int getARGB() {
        if (controller == null) {
            return -1;
        }

        ((SdkController) controller).dataRegistry.getClass();
        int argb = -1;

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            // The colour is stored as a long and narrowed back to int; -1 is returned when no
            // colour was stored.
            argb = (int) dataRegistry.getLong(
                    PreferenceKey.LONG_PUSH_DB_ARGB,
                    (long) -1
            );
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return argb;
    }
    /**
     * Posts a request for a page of action histories.
     *
     * @param page The page number of the action histories to fetch.
     * @param size The page size of the action histories to fetch.
     * @param userIDArray The list passed along with the request.
     * @param completion The completion listener to handle the response or error.
     */
    public void getActionHistory(int page, int size, List<String> userIDArray, Completion<Result<List<ActionHistory>>> completion) {
        ((SdkController) controller).submit(SdkController.Command.GET_ACTION_HISTORY, page, size, userIDArray, completion);
    }


    /**
     * Posts a request for all action histories.
     *
     * @param userIDArray The list passed along with the request.
     * @param completion The completion listener to handle the response or error.
     */
    public void getAllActionHistory(List<String> userIDArray, Completion<Result<List<ActionHistory>>> completion) {
        ((SdkController) controller).submit(SdkController.Command.GET_ALL_ACTION_HISTORY, userIDArray, completion);
    }

    /**
     * Posts a request for all in-app messages, delivered as a list of {@link DfnInAppMessage}.
     *
     * @param completion The completion to handle the operation's completion or failure.
     */
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        ((SdkController) controller).submit(SdkController.Command.GET_ALL_IN_APP_MESSAGE, completion);
    }

    /**
     * Returns the context last stored by this facade.
     *
     * @return The stored {@link Context} object.
     */
    public Context getContext() {
        return context;
    }


    /**
     * Returns the current user property model.
     *
     * @return The current user property model as a {@link UserProperties} object.
     */
    public UserProperties getCurrentUserPropertyModel() {
        return ((SdkController) controller).getCurrentUserPropertyModel();
    }


    /**
     * Returns the importance level for push notifications.
     *
     * @return The importance level for push notifications as an integer value.
     */
    public int getImportance() {
        if (controller == null) {
            return 0;
        }

        ((SdkController) controller).dataRegistry.getClass();
        int importance = 0;

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            importance = (int) dataRegistry.getLong(
                    PreferenceKey.LONG_PUSH_DB_IMPORTANCE,
                    (long) 0
            );
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return importance;
    }

    /**
     * Returns the maximum size of user properties.
     *
     * @return The maximum size of user properties.
     */
    public int getPropertyMaxSize() {
        // Both the truncation of values and the property count limit use this configured size.
        return ((ComponentRegistry) core).getEventFilter().maxPropertyKeys;
    }

    public int getNotificationChannelLight() {
        if (controller == null) {
            return 1;
        }

        ((SdkController) controller).dataRegistry.getClass();
        int light = 1;

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            light = (int) dataRegistry.getLong(
                    PreferenceKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT,
                    (long) 1
            );
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return light;
    }

    public int getNotificationChannelVibrate() {
        if (controller == null) {
            return 1;
        }

        ((SdkController) controller).dataRegistry.getClass();
        int vibrate = 1;

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            vibrate = (int) dataRegistry.getLong(
                    PreferenceKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE,
                    (long) 1
            );
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return vibrate;
    }


    /**
     * Returns the push enablement state for the operating system.
     *
     * @return The push enablement state for the operating system.
     */
    public boolean getOsPushEnable() {
        if (controller == null) {
            return false;
        }

        ((SdkController) controller).dataRegistry.getClass();
        boolean isPushEnableOs = false;

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            isPushEnableOs = dataRegistry.getBoolean(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE_OS, false);
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return isPushEnableOs;
    }


    /**
     * Returns the priority level for push notifications.
     *
     * @return The priority level for push notifications.
     */
    public int getPriority() {
        if (controller == null) {
            return 0;
        }

        ((SdkController) controller).dataRegistry.getClass();
        int priority = 0;

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            priority = (int) dataRegistry.getLong(
                    PreferenceKey.LONG_PUSH_DB_PRIORITY,
                    (long) 0
            );
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return priority;
    }

    /**
     * Returns the {@link PushController} instance, which holds the push listeners.
     *
     * @return The {@link PushController} instance.
     */
    public PushController getPushController() throws NotInitializedException {
        // Null only if the constructor did not get this far.
        if (null == pushController) {
            throw new NotInitializedException();
        }
        return pushController;
    }

    /**
     * Returns the push enable state.
     *
     * @return {@code true} if push notifications are enabled, {@code false} otherwise.
     */
    public boolean getPushEnable() {
        if (controller == null) {
            return false;
        }

        ((SdkController) controller).dataRegistry.getClass();
        boolean isPushEnable = false;

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;
            isPushEnable = dataRegistry.getBoolean(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE, false);
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return isPushEnable;
    }

    public JSONArray getPushEventList() {
        try {
            // While the SDK is disabled, the list is reported as empty.
            if (isSelvedexDisabled()) {
                return new JSONArray();
            }
            NotificationData bridge = ((ComponentRegistry) this.core).getNotificationData();
            bridge.getClass();
            JSONArray pushEventList;
            try {
                // A malformed stored list is replaced by an empty array, so callers see no
                // scheduled pushes rather than an error.
                pushEventList = bridge.pushDao.getPushEventList();
            } catch (JSONException e) {
                AbxLog.e(e, true);
                pushEventList = new JSONArray();
            }
            return pushEventList;
        }catch (Exception e) {
            AbxLog.e(e, true);
            return new JSONArray();
        }
    }

    public String getRegion(Context pContext) {
        String region = "";

        try{

            PackageManager packageManager = pContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            // A missing meta-data bundle or key leads to an empty string on exception, or null if
            // the key is absent from a present bundle.
            region = bundle.getString("DfnRegion");

        }catch (Exception e){
            AbxLog.e(e, true);
            return "";
        }

        return region;
    }

    /**
     * Returns a list of all registered local push notifications.
     *
     * <p>Entries of the push event list that cannot be parsed are skipped.</p>
     *
     * @return A list of all registered local push notifications as {@link List<LocalPushSchedule>}.
     */
    public List<LocalPushSchedule> getRegisteredLocalPushNotification(){

        List<LocalPushSchedule> localPushSchedules = new ArrayList<>();

        JSONArray pushEventList = getPushEventList();
        for (int idx = 0; idx < pushEventList.length(); ++idx) {

            int eventId;
            long notificationTime;

            try {
                JSONObject eventObj = pushEventList.getJSONObject(idx);
                eventId = eventObj.getInt("eventId");
                notificationTime = eventObj.getLong("notification_time");
                localPushSchedules.add(new LocalPushSchedule(eventId, notificationTime) );
            } catch (JSONException e) {
                // Entries missing eventId or notification_time are skipped; the rest are still
                // returned.
                continue;
            }

        }

        return localPushSchedules;
    }

    /**
     * Returns the "SelvedexServerUrl" meta-data value, or null when it is absent.
     */
    public String getServerUrl(Context pContext) {
        try {
            PackageManager packageManager = pContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getString("SelvedexServerUrl");
        } catch (Exception e) {
            AbxLog.e(e, true);
            return null;
        }
    }

    /**
     * Returns what follows the scheme and host of a URL, or "" when it has no path.
     */
    public static String getUrlPath(String url) {
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return pathStart < 0 ? "" : url.substring(pathStart);
    }

    public int getServerMode(Context pContext){

        int serverMode = 0;

        try{

            PackageManager packageManager = pContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            // Bundle.getInt returns 0 for a missing key, so an unset mode behaves the same as a
            // failed read and selects the live endpoints.
            serverMode = bundle.getInt("SelvedexServerMode");

        }catch (Exception e){
            AbxLog.e(e, true);
            return 0;
        }

        return serverMode;
    }

    public boolean getStopPopUpFlag() {
        if (controller == null) {
            return false;
        }

        ((SdkController) controller).dataRegistry.getClass();
        boolean result = false;

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            // The flag counts as set only when the stored value is exactly 1; the default -1 and 0
            // both mean not stopped.
            result = dataRegistry.getLong(
                    PreferenceKey.LONG_POP_UP_STOP_FLAG,
                    (long)-1
            ) == (long)1;
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return result;
    }

    /**
     * Returns whether stacking is used for notifications.
     *
     * @return {@code true} if stacking is used for notifications, {@code false} otherwise.
     */
    public boolean getUseStacking() {
        if (controller == null) {
            return false;
        }

        ((SdkController) controller).dataRegistry.getClass();
        boolean useStacking = false;

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            // Stacking options are stored as longs, 1 for true and 0 for false, to match how
            // setStackingNotificationOption writes them.
            useStacking = dataRegistry.getLong(
                    PreferenceKey.LONG_PUSH_DB_USE_STACKING,
                    (long) 0
            ) == 1;
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return useStacking;
    }


    /**
     * Returns whether title is used for stacking notifications.
     *
     * @return {@code true} if title is used for stacking notifications, {@code false} otherwise.
     */
    public boolean getUseTitleforStacking() {
        if (controller == null) {
            return false;
        }

        ((SdkController) controller).dataRegistry.getClass();
        boolean useTitleForStacking = false;

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            useTitleForStacking = dataRegistry.getLong(
                    PreferenceKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING,
                    (long) 0
            ) == 1;
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return useTitleForStacking;
    }


    /**
     * Posts a request for the user id, delivered through the completion handler.
     *
     * @param completion The completion to handle the operation's completion or failure.
     */
    public void getUserId(Completion<Result<String>> completion) {
        ((SdkController) controller).submit(SdkController.Command.GET_USER_ID, completion);
    }

    public int getVisibility() {
        if (controller == null) {
            return 0;
        }

        ((SdkController) controller).dataRegistry.getClass();
        int visibility = 0;

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            visibility = (int) dataRegistry.getLong(
                    PreferenceKey.LONG_PUSH_DB_VISIBILITY,
                    (long) 0
            );
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return visibility;
    }

    /**
     * Posts push data to be processed asynchronously.
     *
     * @param pushData The push data to be processed.
     */
    public void insertPushData(String pushData) {
        ((SdkController) controller).submit(SdkController.Command.INSERT_PUSH_DATA, pushData);
    }


    /**
     * Checks if SelveDex is disabled by consulting the local data store.
     *
     * @return {@code true} if SelveDex is disabled, {@code false} otherwise or on error.
     */
    public boolean isSelvedexDisabled() {
        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;
            dataRegistry.getClass();

            // Any failure, including a null data registry, is logged and treated as "not
            // disabled", so callers go ahead rather than stop.
            return DeeplinkUtils.isSelvedexDisabled(dataRegistry, () -> {});
        } catch (Exception err) {
            AbxLog.e(err, true);
            return false;
        }
    }


    /**
     * Checks whether no first open id has been stored yet.
     *
     * @return {@code true} if the stored last first open id is null, {@code false} otherwise.
     */
    public boolean isFirstOpenPending() {

        if (controller == null) {
            return false;
        }

        ((SdkController) controller).dataRegistry.getClass();
        boolean isFirstOpenTrigger = false;

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            // True only while no last first-open ID is stored; the deeplink methods submit their
            // request only in that state.
            isFirstOpenTrigger = dataRegistry.getString(
                    PreferenceKey.STRING_LAST_FIRSTOPEN_ID,
                    null
            ) == null;
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return isFirstOpenTrigger;
    }

    /**
     * Whether the application is in the foreground.
     *
     * @return The boolean flag declaring the SDK is a state of foreground.
     */
    public boolean isForeground() {
        // Reads the flag that onPause clears.
        return ((ComponentRegistry) core).getEventBuffer().isForeground.get();
    }

    /**
     * Checks if the in-app message fetch mode is user-based.
     *
     * <p>The stored fetch mode value is transformed to an enum and compared with the
     * user ID-based mode; {@code false} is returned when the value is not available.</p>
     *
     * @return {@code true} if the operation is user-based, {@code false} otherwise.
     */
    public boolean isInAppMessageUserFetchMode() {
        // Each step of the chain can come up empty (no registry, unknown stored value); any empty
        // step ends in FALSE, and -1 is the value read when nothing was stored.
        return ValueChain.of(controller::getDataRegistry)
                .map((ObjectMapper<DataRegistry, Integer>) dataRegistry -> {
                    return dataRegistry.getInt(PreferenceKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, -1);
                })
                .map((ObjectMapper<Integer, DfnInAppMessageFetchMode>) DfnInAppMessageFetchMode::fromInteger)
                .map((ObjectMapper<DfnInAppMessageFetchMode, Boolean>) DfnInAppMessageFetchMode.USER_ID::equals)
                .orElseGet(() -> Boolean.FALSE);
    }

    public boolean isLoginIdExist(String loginId){

        UserProperties userProperties = getCurrentUserPropertyModel();
        // Stored user_id values carry a "string:" type prefix, so the raw login ID is compared in
        // that prefixed form.
        String property = "string:"+loginId;
        for(Map.Entry<String, Object> prop : userProperties.properties.entrySet()) {
            if("user_id".equals(prop.getKey())) {
                Object propValue = prop.getValue();
                if(property.equals(propValue)){
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isPushAvailable(Intent intent) {

        Bundle extras = intent.getExtras();

        // The order matters: disabled SDK, then the app-level push flag, then the OS-level flag;
        // each failure logs its own reason and stops before the payload is read.
        if(isSelvedexDisabled()) {
            AbxLog.w("Push service is not available : due to SDK status (pause / stop / gdpr)", true);
            return false;
        }

        if(!getPushEnable()) {
            AbxLog.w("Push service is not available : push enable = false", true);
            return false;
        }

        if(!getOsPushEnable()) {
            AbxLog.w("Push service is not available : os push enable = false", true);
            return false;
        }

        String action = intent.getAction();

        // The action is dereferenced directly, so an intent without an action throws here rather
        // than returning false.
        boolean isFCMIntent = action.equals("com.google.android.fcm.intent.RECEIVE")
                || action.equals("com.google.android.c2dm.intent.RECEIVE");

        // Intents that are not FCM deliveries skip the payload and duplicate checks and are
        // accepted once the three enable checks have passed.
        if(!isFCMIntent) {
            // non-FCM push
            return true;
        }

        JSONObject json;

        // The selvedex payload travels as one JSON string under this extra key; an absent key gives
        // null and the parse below fails, rejecting the push.
        String fcmMsg = extras.getString("abx:gf:fcm");

        try {
            json = new JSONObject(fcmMsg);
        } catch (JSONException e) {
            AbxLog.w("isPushAvailable() parse error: " + e.toString(), true);
            return false;
        }

        // remote push
        if (!AndroidHelper.hasNonEmptyValue(
                json,
                "notification_id"
        )) {
            AbxLog.w("there is no PUSH_REMOTE_KEY_NOTIFICATION_ID key", true);
            return false;
        }

        int notificationId;

        try {
            notificationId = json.getInt("notification_id");
        } catch (JSONException e) {
            AbxLog.w("isPushAvailable() parse error: " + e.toString(), true);
            return false;
        }

        // Checking for a duplicate also records this ID, so a second delivery of the same
        // notification_id is rejected here.
        if (checkDuplicatedNotification(notificationId)) {
            AbxLog.d("Duplicated notification.. return", false);
            return false;
        }

        return true;
    }


    /**
     * Handles the destruction of an activity.
     *
     * <p>This method stores the activity's application context and passes the activity
     * to the session logger, if one exists.</p>
     *
     * @param activity The destroyed activity as an {@link Activity} object.
     */
    public void onDestroy(Activity activity) {

        // The application context is kept rather than the activity, so the facade does not hold on
        // to a destroyed activity.
        this.context = activity.getApplicationContext();

        if(((SdkController) controller).configStore != null) {
            ((SdkController) controller).configStore.dismissInAppMessageDialog(activity);
            ((SdkController) controller).configStore.onActivityPaused(activity);
        }
    }

    public void onMessageReceived(Context context, RemoteMessage remoteMessage) {

        this.context = context;
        AbxLog.i("onMessageReceived() from: " + remoteMessage.getFrom() + " priority: " + remoteMessage.getPriority()
                + " original_priority: " + remoteMessage.getOriginalPriority(), true);

        // The explicit component keeps the broadcast inside this app.
        Intent intent = new Intent(
                context,
                AbxPushReceiver.class
        );
        // The message is re-sent as a broadcast to the push receiver with the FCM receive action,
        // so it passes through the same isPushAvailable and showNotification path as a direct FCM
        // intent.
        intent.setAction("com.google.android.fcm.intent.RECEIVE");
        intent.putExtras(
                CommonUtils.convertToBundle(
                        remoteMessage.getData()
                )
        );

        context.sendBroadcast(intent);
    }


    /**
     * Called when the SDK is paused.
     *
     * <p>It calls {@link #onPause(Activity)} with a {@code null} activity parameter.</p>
     */
    public void onPause() {
        // A null activity leaves the stored context unchanged.
        onPause(null);
    }


    /**
     * Called when an activity is resumed.
     *
     * <p>This method stores the activity's application context and passes the activity
     * to the controller.</p>
     *
     * @param activity The resumed activity.
     */
    public void onResume(Activity activity) {
        this.context = activity.getApplicationContext();

        ((SdkController) controller).onResume(activity);
    }

    /**
     * Opens an in-app message with the given id.
     *
     * <p>If the SDK has not been initialized, the completion receives an error.</p>
     *
     * @param token The id of the in-app message to be opened.
     * @param completion The handler for the operation's completion or failure.
     */
    public void openInAppMessage(String token, Completion<Result<Empty>> completion) {

        AbxContext abxContext = ((SdkController) controller).abxContext;

        if (abxContext == null) {
            // Before initialisation the caller still gets a completion, with an error result,
            // instead of the call being silently dropped.
            completion.handle(io.selvedex.sdk.domain.model.Error.of("openInAppMessage called before selvedex sdk init"));
            return;
        }

        abxContext.openInAppMessage(token, completion);
    }

    public void postAbxEvent(String eventName) {

        ((SdkController) controller).logKeyValue("abx",eventName);
        // Events in the "abx" group are the SDK's own, kept apart from the "custom" group used by
        // event().
        Event event = new Event(
                "abx",
                eventName,
                 null,
                0,
                0
        );

        ((SdkController) controller).logEvent(event);
    }

    /**
     * Logs a list of ABX events with the same event name.
     *
     * <p>The event name is logged as a key-value pair and the list is posted to the
     * controller to be logged with paging.</p>
     *
     * @param eventName The name of the ABX event to be logged.
     * @param eventList The list of ABX events to be logged.
     */
    public void postSameAbxEvent(String eventName, List<JSONObject> eventList) {

        ((SdkController) controller).logKeyValue("abx", eventName);
        ((SdkController) controller).submit(
                SdkController.Command.LOG_SAME_EVENT_WITH_PAGING,
                eventName,
                eventList
        );
    }

    /**
     * processPushOpen
     * <p>
     * Handles a push open intent, for remote push or local push.
     * <p>
     * For a remote push, the deeplink data is sent to the remote push listener and
     * an open push event is tracked. For a local push, the push properties are sent
     * to the local push listener.
     *
     * @param intent Callback Intent when Push click
     */
    public void processPushOpen(Intent intent) {
        Context context = this.getContext();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        // Remote Push
        if (action.equals(
                "com.igaworks.v2.core.pushServiceImplement.REMOTE_PUSH_OPEN_CLICKED")
        ) {
            AbxLog.d("Start open-push tracking", true);

            RemotePushModel pushOpenParams = new RemotePushModel(context, extras);

            JSONObject deeplinkObj = new JSONObject();

            try {
                if (!CommonUtils.isNullOrEmpty(pushOpenParams.deeplinkUrl)) {
                    deeplinkObj.put("deep_link_url", pushOpenParams.deeplinkUrl);
                }

                if (pushOpenParams.deeplinkJson != null) {
                    deeplinkObj.put("deep_link_json", pushOpenParams.deeplinkJson);
                }
            } catch (JSONException e) {
                AbxLog.w("parsing error", false);
            }

            // The listener is read again from the instance before use, so a listener cleared
            // between the two checks only produces a warning.
            if (null != PushController.getInstance().remotePushListener) {
                PushController instance = PushController.getInstance();
                String deeplinkString = deeplinkObj.toString();
                if (instance.remotePushListener == null) {
                    AbxLog.w("RemotePushMessageListener is null", false);
                } else {
                    instance.remotePushListener.onTouchRemotePush(deeplinkString);
                }
            }

            // The listener is called even when tracking parameters are missing; only the open_push
            // event needs them.
            if (!pushOpenParams.isOpenPushEventParamAvailable()) {
                AbxLog.e("Selvedex push tracking parameters don't exist!", false);
            } else {
                PushController instance = PushController.getInstance();
                instance.facade.pushEventTracking(pushOpenParams.toOpenPushEventParamJson());
            }
        } else if (action.equals(
                "com.igaworks.v2.core.pushServiceImplement.LOCAL_PUSH_OPEN_CLICKED")
        ) {
            // Big text properties are checked first; an intent carrying both keys is reported with
            // the big text payload only.
            if (extras.getString("bigPushProperties") != null) {
                PushController instance = PushController.getInstance();
                String properties = extras.getString("bigPushProperties");
                if (instance.localPushListener == null) {
                    AbxLog.w("LocalPushMessageListener is null", false);
                } else {
                    instance.localPushListener.onTouchLocalPush(properties);
                }
            } else if (extras.getString("bigPictureProperties") != null) {
                PushController instance = PushController.getInstance();
                String properties = extras.getString("bigPictureProperties");
                if (instance.localPushListener == null) {
                    AbxLog.w("LocalPushMessageListener is null", false);
                } else {
                    instance.localPushListener.onTouchLocalPush(properties);
                }
            } else {
                AbxLog.d("ERROR :: can't call back local push msg ", true);
            }
        } else {
            AbxLog.d("Doesn't match with selvedex push open action", true);
        }
    }

    /**
     * Posts an open_push event with the given parameters.
     *
     * <p>The event is only posted while the app state's initialized flag is set.</p>
     *
     * @param params The parameters of the push event tracking.
     */
    public void pushEventTracking(JSONObject params) {
        // The open_push event is dropped while the app state is not initialised; there is no
        // queueing for later.
        if (((ComponentRegistry) this.core).getEventBuffer().isInitialized.get()) {
            Event event = new Event(
                    "abx",
                    "open_push",
                    CommonUtils.getMapFromJSONObject(CommonUtils.parseValueWithDataType(params, CommonUtils.FixType.PREFIX)),
                    0,
                    0
            );

            ((SdkController) controller).logKeyValue(event.group, event.name);
            ((SdkController) controller).logEvent(event);
        }
    }


    /**
     * Posts a request to restart the SDK with the given region and completion handlers.
     *
     * @param region            The region to use for restarting the SDK.
     * @param successCompletion The completion handler to execute on success.
     * @param failCompletion    The completion handler to execute on failure.
     */
    public void restartSDK(String region, Runnable successCompletion, Runnable failCompletion) {
        ((SdkController) controller).submit(SdkController.Command.RESTART_SDK, region, successCompletion, failCompletion);
    }


    /**
     * Posts a request to run the specified runnable in the background in order.
     *
     * @param runnable The runnable to run.
     */
    public void runInBackGroundInOrder(Runnable runnable) {
        ((SdkController) controller).submit(SdkController.Command.RUN_IN_BACKGROUND_IN_ORDER, runnable);
    }


    /**
     * Posts a request to run the specified runnable in the background without order.
     *
     * @param runnable The runnable to run in the background.
     */
    public void runInBackGroundWithoutOrder(Runnable runnable) {
        ((SdkController) controller).submit(SdkController.Command.RUN_IN_BACKGROUND_WITHOUT_ORDER, runnable);
    }


    /**
     * Saves user properties for CI, with each key prefixed.
     *
     * @param extra  The property to save
     */
    public void saveCi(JSONObject extra) {

        EventCheck eventCheck = new EventCheck();
        UserProperties currentUserPropertyModel = this.getCurrentUserPropertyModel();
        // The input is truncated and its values prefixed with their data type before counting, so
        // the keys counted are the converted ones.
        extra = CommonUtils.truncate(extra, this.getPropertyMaxSize());

        JSONObject jsonObject = CommonUtils.parseValueWithDataType(extra, CommonUtils.FixType.PREFIX);

        Iterator<String> keys = jsonObject.keys();
        int propertiesSize = currentUserPropertyModel.properties.size();

        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // The limit counts the properties already held plus those added in this call; e.g.
                // with a limit of 100 and 98 stored, only the first two keys are taken and the
                // rest are dropped.
                if (propertiesSize < ((ComponentRegistry) this.core).getEventFilter().maxPropertyKeys) {
                    // Every key is stored with the "abxwalterci_" prefix, which keeps these
                    // entries apart from ordinary user properties of the same name.
                    eventCheck.put("abxwalterci_" + key, jsonObject.get(key));
                    propertiesSize++;
                } else {

                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + ((ComponentRegistry) this.core).getEventFilter().maxPropertyKeys, true);
                    break;
                }
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: ", e, true);
            }
        }

        ((SdkController) controller).submit(
                SdkController.Command.SAVE_USER_PROPERTY,
                eventCheck
        );
    }

    /**
     * Asynchronously saves user property.
     *
     * @param extra  The property to save
     */
    public void saveUserProperty(JSONObject extra) {
        ((SdkController) controller).submit(
                SdkController.Command.SAVE_USER_PROPERTY,
                this.buildUserProperties(extra)
        );
    }


    /**
     * Asynchronously saves user property without posting an event.
     *
     * @param extra  The property to save
     */
    public void saveUserPropertyWithoutEvent(JSONObject extra) {
        ((SdkController) controller).submit(
                SdkController.Command.SAVE_USER_PROPERTY_WITHOUT_EVENT,
                this.buildUserProperties(extra)
        );
    }

    /**
     * Deprecated method for enabling application scan.
     *
     * <p>This method only logs that it is deprecated.</p>
     *
     * @param appScan Deprecated parameter.
     * @deprecated This method is no longer used and has no effect.
     */
    public void setAppScanEnable(boolean appScan) {
        // Kept for callers of the old API; nothing is stored.
        AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
    }



    public void setBigPictureClientPushEvent(Context context, AdBrixRm.BigPicturePushProperties pushProperties, boolean isAlwaysShow) {

        if (isSelvedexDisabled()) {
            return;
        }

        if (pushProperties == null) {
            AbxLog.d("bigPicturePushProperties are null!", false);
            return;
        }

        if (!getPushEnable()) {
            AbxLog.w("Push service is not available : push enable = false", false);
            return;
        }

        // A negative delay is only logged; nothing is scheduled and nothing is stored. Zero is
        // accepted and schedules for the current time.
        if (pushProperties.getSecond() < 0) {
            AbxLog.e("Wrong input parameters! Second parmeter must be a positive integer.", false);
        } else {
            AbxLog.d("PushBridge :: Big Picture Client Push ! ", true);

            // Seconds are multiplied by 1000L so the product is computed in long; e.g. 90 seconds
            // from now is currentTimeMillis() + 90000.
            long localPushTime = System.currentTimeMillis() + (pushProperties.getSecond() * 1000L);
            Intent intent;

            Bundle bundle = new Bundle();

            // The receiver picks the notification style from the "style" extra, and the local push
            // open handler looks for the properties under "bigPictureProperties"; these keys must
            // stay in step with showNotification and processPushOpen.
            bundle.putBoolean("alwaysIsShown", isAlwaysShow);
            bundle.putString("style", "BIG_PICTURE_STYLE");

            String jsonString = pushProperties.toJSONObject().toString();

            if (jsonString != null) {
                bundle.putString("bigPictureProperties", jsonString);
            }

            intent = new Intent("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE");
            intent.setClass(context, AbxPushReceiver.class);
            intent.putExtras(bundle);

            // The event ID is the PendingIntent request code, so scheduling another push with the
            // same event ID targets the same broadcast slot; cancelling by event ID depends on
            // this.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pushProperties.getEventId(), intent, AndroidHelper.getPendingIntentFlags(context));

            AndroidHelper.scheduleAlarm(context, AlarmManager.RTC_WAKEUP, localPushTime, pendingIntent);
            // The alarm is set before the schedule is stored, so the stored list only lists pushes
            // whose alarm was requested.
            pushBridge.pushDao.insertLocalPush(
                    pushProperties.getBigContentTitle(),
                    pushProperties.getContentText(),
                    pushProperties.getEventId(),
                    localPushTime,
                    1);
        }
    }


    /**
     * Schedules a big text client push event with the given properties.
     *
     * <p>Nothing is scheduled if the SDK is disabled, the properties are null or push
     * is not enabled.</p>
     *
     * @param context The application context.
     * @param bigTextPushProperties The properties of the big text client push event.
     * @param isAlwaysShow Whether to always display the client push event.
     */
    public void setBigTextClientPushEvent(Context context, AdBrixRm.BigTextPushProperties bigTextPushProperties, boolean isAlwaysShow) {


        if (isSelvedexDisabled()) {
            return;
        }

        if (bigTextPushProperties == null) {
            AbxLog.d("bigTextPushProperties are null!", false);
            return;
        }

        if (!getPushEnable()) {
            AbxLog.w("Push service is not available : push enable = false", false);
            return;
        }

        if (bigTextPushProperties.getSecond() < 0) {
            AbxLog.e("Wrong input parameters! Second parmeter must be a positive integer.", false);
        } else {
            AbxLog.d("PushBridge :: Big Text Client Push ! ", true);

            long localPushTime = System.currentTimeMillis() + (bigTextPushProperties.getSecond() * 1000L);
            Intent intent;

            intent = new Intent("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE");
            intent.setClass(context, AbxPushReceiver.class);

            Bundle bundle = new Bundle();

            bundle.putBoolean("alwaysIsShown", isAlwaysShow);
            // "BIG_TEXT_STYLE" and the "bigPushProperties" key are read back by showNotification
            // and processPushOpen; renaming either breaks the round trip.
            bundle.putString("style", "BIG_TEXT_STYLE");

            String jsonString = bigTextPushProperties.toJSONObject().toString();

            if (jsonString != null) {
                bundle.putString("bigPushProperties", jsonString);
            }

            intent.putExtras(bundle);

            // Same request-code rule as the big picture push: the event ID identifies the alarm
            // for later cancellation.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, bigTextPushProperties.getEventId(), intent, AndroidHelper.getPendingIntentFlags(context));

            AndroidHelper.scheduleAlarm(context, AlarmManager.RTC_WAKEUP, localPushTime, pendingIntent);

            pushBridge.pushDao.insertLocalPush(
                    bigTextPushProperties.getBigContentTitle(),
                    bigTextPushProperties.getContentText(),
                    bigTextPushProperties.getEventId(),
                    localPushTime,
                    1
            );
        }
    }

    /**
     * Sets the count interval for sending events.
     *
     * @param countInterval The count interval to set.
     */
    public void setCountInterval(int countInterval) {

        // Only the value is stored; unlike the time interval, no rescheduling is needed for it to
        // take effect.
        StateHolder.Holder.INSTANCE.countInterval = countInterval;

        AbxLog.v("set EventUploadCountInterval : " + countInterval, true);
    }


    public void setEnableLocationListening(Boolean enable) {
        ((SdkController) controller).putDataRegistry(
                new PreferenceEntry(
                        PreferenceKey.BOOLEAN_LOCATION_PERMISSION_GRANTED,
                        enable,
                        5,
                        "com.igaworks.v2.core.AdBrixRm",
                        true
                )
        );
    }


    public void setInAppMessageFetchMode(DfnInAppMessageFetchMode mode) {
        // If the data registry is not available yet, the mode is not saved and nothing is
        // reported.
        ValueChain.of(controller::getDataRegistry).ifPresent(dataRegistry -> {
            dataRegistry.put(
                    new PreferenceEntry(
                            PreferenceKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE,
                            Integer.valueOf(mode.getValue()),
                            5,
                            "com.igaworks.v2.core.AdBrixRm",
                            true
                    )
            );
        });
    }


    public void setInAppMessageToken(String token) {
        // Same as the fetch mode: nothing is stored when the registry is unavailable.
        ValueChain.of(controller::getDataRegistry).ifPresent(dataRegistry -> {
            dataRegistry.put(
                    new PreferenceEntry(
                            PreferenceKey.STRING_IN_APP_MESSAGE_TOKEN,
                            token,
                            5,
                            "com.igaworks.v2.core.AdBrixRm",
                            true
                    )
            );
        });
    }

    public void setLocalPushMessageListener(AdBrixRm.onTouchLocalPushListener localPushListener) {
        // Wrapped as a method reference; getPushController throws NotInitializedException before
        // the push controller exists.
        getPushController().localPushListener = localPushListener::onTouchLocalPush;
    }


    /**
     * Stores the location coordinates together with a newly generated location ID.
     *
     * @param latitude The latitude of the location coordinates.
     * @param longitude The longitude of the location coordinates.
     */
    public void setLocation(double latitude, double longitude) {

        // A fresh ID is generated for every location update, so each stored coordinate pair has
        // its own ID.
        UUID locationId = UUID.randomUUID();

        ((SdkController) controller).putDataRegistry(
                new PreferenceEntry(
                        PreferenceKey.STRING_LOCATION_LWID,
                        locationId.toString(),
                        5,
                        "com.igaworks.v2.core.AdBrixRm",
                        true
                )
        );

        ((SdkController) controller).putDataRegistry(
                new PreferenceEntry(
                        PreferenceKey.DOUBLE_LOCATION_LAT,
                        latitude,
                        5,
                        "com.igaworks.v2.core.AdBrixRm",
                        true
                )
        );

        ((SdkController) controller).putDataRegistry(
                new PreferenceEntry(
                        PreferenceKey.DOUBLE_LOCATION_LNG,
                        longitude,
                        5,
                        "com.igaworks.v2.core.AdBrixRm",
                        true
                )
        );
    }

    /**
     * Creates the SDK's notification channel if it does not exist yet (API 26 and above).
     *
     * @param pContext The application context.
     * @param pNotificationChannelName The name of the notification channel.
     * @param pNotificationChannelDescription The description of the notification channel.
     * @param pImportance The importance level of the notification channel.
     * @param pNotificationChannelVibrate Whether the notification channel vibrates.
     */
    public void setNotificationChannel(
            Context pContext,
            String pNotificationChannelName,
            String pNotificationChannelDescription ,
            int pImportance,
            boolean pNotificationChannelVibrate
    ) {

        // Notification channels exist only from API 26; below that the call only logs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AbxLog.d("createNotificationChannel: not supported ", false);
        } else {

            // Fixed channel ID shared by all SDK notifications; changing it creates a second
            // channel and leaves the old one with the user.
            String CHANNEL_ID = "com.igaworks.v2.core.pushservice";

            NotificationManager notificationManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(
                    CHANNEL_ID
            );

            // An existing channel is left untouched, so later calls cannot change its name,
            // importance, sound or vibration; Android fixes these once a channel exists.
            if (notificationChannel != null) {
                AbxLog.d("notification channel is exist", false);
            } else {

                notificationChannel = new NotificationChannel(CHANNEL_ID, pNotificationChannelName, pImportance);
                notificationChannel.setDescription(pNotificationChannelDescription);

                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
                notificationChannel.enableVibration(pNotificationChannelVibrate);
                notificationChannel.setImportance(pImportance);

                notificationManager.createNotificationChannel(notificationChannel);
                AbxLog.d("Creating channel is finished!", true);
            }
        }
    }

    /**
     *  Sets the notification option for localPush, unless the SDK is disabled.
     *
     *  <p>This method sets the priority and visibility of notifications.</p>
     *
     *  @param pContext The application context.
     *  @param pPriority The notification priority.
     *  @param pVisibility The notification visibility.
     */
    public void setNotificationOption(Context pContext, int pPriority, int pVisibility) {
        // Delegates through the push bridge's facade to the two-argument overload, which stores
        // priority and visibility.
        try {
            if (isSelvedexDisabled()) {
                return;
            }
            ((ComponentRegistry) this.core).getNotificationData().properties.setNotificationOption(
                    pPriority,
                    pVisibility
            );
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }


    /**
     * Sets the push enablement state through {@link #updatePushEnable(boolean)},
     * unless the SDK is disabled.
     *
     * @param enable The boolean value indicating whether push is enabled or disabled.
     */
    public void setPushEnable(boolean enable) {
        if (isSelvedexDisabled()) {
            return;
        }

        updatePushEnable(enable);
    }


    /**
     * Sets the push icon style, unless the SDK is disabled.
     *
     * @param pContext The application context.
     * @param pPushIconSmallName The name of the small push icon.
     * @param pPushIconLargeName The name of the large push icon.
     * @param pPushArgb The ARGB value of the push icon.
     */
    public void setPushIconStyle(Context pContext, String pPushIconSmallName, String pPushIconLargeName, int pPushArgb) {
        // Passing -1 as the color keeps any color stored before.
        try {
            if (isSelvedexDisabled()) {
                return;
            }

            ((ComponentRegistry) this.core).getNotificationData().properties.setPushIconStyle(
                    pPushIconSmallName,
                    pPushIconLargeName,
                    pPushArgb
            );
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }


    /**
     * Sets the registration ID for push notifications.
     *
     * <p>If the registration ID is new, it is stored and a set_push event is posted.</p>
     *
     * @param registrationId The registration ID received from the FCM server.
     */
    public void setRegistrationID(String registrationId) {

        if (isSelvedexDisabled()) {
            return;
        }

        // Null or empty IDs are rejected before the comparison, so an empty token never overwrites
        // a stored one.
        if (CommonUtils.isNullOrEmpty(registrationId)) {
            AbxLog.w("RegistrationId is null", true);
            return;
        }

        String oldRegId = getRegistrationID();

        // An unchanged registration ID is neither stored again nor reported, so set_push fires
        // only for a new token.
        if (!CommonUtils.isNullOrEmpty(oldRegId) && oldRegId.equals(registrationId)) {
            // Duplicated registrationId
            return;
        }

        ((SdkController) controller).dataRegistry.put(
                new PreferenceEntry(
                        PreferenceKey.STRING_REGISTRATION_ID,
                        registrationId,
                        5,
                        "com.igaworks.v2.core.push.PushController",
                        true
                )
        );

        Event event = new Event(
                "abx",
                "set_push",
                null,
                0,
                0);

        ((SdkController) controller).logKeyValue(event.group, event.name);
        ((SdkController) controller).logEvent(event);
    }

    public void setRemotePushMessageListener(AdBrixRm.onTouchRemotePushListener remotePushListener) {
        getPushController().remotePushListener = remotePushListener::onTouchRemotePush;
    }

    /**
     * Initializes the ABX server mode and URLs.
     *
     * <p>The server mode (development, stage or live) and the region are read from the
     * application's meta-data, and the URLs are set accordingly.</p>
     *
     * @param pContext The context used to retrieve metadata and region information.
     */
    public void setServerMode(Context pContext) {

        int serverMode = getServerMode(pContext);
        String region = getRegion(pContext);
        List<String> urlList = ApiUrls.urlList;

        // Only the exact region string "ap1" picks the ap1 hosts; a missing or other region falls
        // through to the alternative hosts.
        boolean isAp1 = "ap1".equals(region);
        String apiProviderRegion = isAp1 ? "_SEOUL" : "";

        // Meta-data mode 1 selects the development endpoints, 2 the stage endpoints, and any other
        // value, including the 0 returned when reading fails, the live endpoints.
        if (1 == serverMode) {
            ApiUrls.eventBaseUrl =
                    isAp1 ?
                            "https://ap1.event-qa.events-platform.example" :
                            "https://ap2.event-qa.events-platform.example";

            ApiUrls.inAppMessageUrl =
                    isAp1 ?
                            "http://iam-api-dev.ap1.gf.events-platform.example/api/v6/inappmessage/campaigns/get" :
                            "http://iam-api-dev.ap2.gf.events-platform.example/api/v6/inappmessage/campaigns/get";

            ApiUrls.gdprBaseUrl =
                    isAp1 ?
                            "https://gdpr-qa.events-platform.example" :
                            "https://gdpr-qa.analytics-platform.example";

            ApiUrls.webApiBaseUrl =
                    isAp1 ?
                            "https://web-api-dev.ap1.gf.events-platform.example" :
                            "https://web-api-dev.ap2.gf.events-platform.example";

            // initUrl is set in the development branch and again at the end, so the final value
            // is always derived from the chosen eventBaseUrl.
            ApiUrls.initUrl = ApiUrls.eventBaseUrl + ApiUrls.initPath;

            ApiUrls.configUrl =
                    "https://static.analytics-platform.example/dev/sdk.config/%s/config.json";

            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_DEV_SERVER" + apiProviderRegion, true);
        } else if (2 == serverMode) {
            ApiUrls.eventBaseUrl =
                    isAp1 ?
                            "https://ap1.event-stage.events-platform.example" :
                            "https://ap2.event-stage.events-platform.example";

            ApiUrls.inAppMessageUrl =
                    isAp1 ?
                            "https://iam-api.ap1.gf.events-platform.example/api/v6/inappmessage/campaigns/get" :
                            "https://iam-api.gf.analytics-platform.example/api/v6/inappmessage/campaigns/get";

            ApiUrls.gdprBaseUrl =
                    isAp1 ?
                            "https://gdpr.events-platform.example" :
                            "https://gdpr.analytics-platform.example";

            ApiUrls.webApiBaseUrl =
                    isAp1 ?
                            "https://web-api.ap1.gf.events-platform.example" :
                            "https://web-api.ap2.gf.events-platform.example";

            ApiUrls.configUrl =
                    "https://static.analytics-platform.example/prod/sdk.config/%s/config.json";

            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_STAGE_SERVER" + apiProviderRegion, true);
        } else {
            ApiUrls.eventBaseUrl =
                    isAp1 ?
                            "https://ap1.event.events-platform.example" :
                            "https://ap2.event.events-platform.example";

            ApiUrls.inAppMessageUrl =
                    isAp1 ?
                            "https://iam-api.ap1.gf.events-platform.example/api/v6/inappmessage/campaigns/get" :
                            "https://iam-api.gf.analytics-platform.example/api/v6/inappmessage/campaigns/get";

            ApiUrls.gdprBaseUrl =
                    isAp1 ?
                            "https://gdpr.events-platform.example" :
                            "https://gdpr.analytics-platform.example";

            ApiUrls.webApiBaseUrl =
                    isAp1 ?
                            "https://web-api.ap1.gf.events-platform.example" :
                            "https://web-api.ap2.gf.events-platform.example";

            ApiUrls.configUrl =
                    "https://static.analytics-platform.example/prod/sdk.config/%s/config.json";

            if (isAp1) AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_LIVE_SERVER" + apiProviderRegion, true);
        }

        // A base address in the meta-data "SelvedexServerUrl" (such as http://127.0.0.1:8089)
        // points every server at it; each URL keeps its path.
        String serverUrl = getServerUrl(pContext);
        if (!CommonUtils.isNullOrEmpty(serverUrl)) {
            ApiUrls.eventBaseUrl = serverUrl + getUrlPath(ApiUrls.eventBaseUrl);
            ApiUrls.inAppMessageUrl = serverUrl + getUrlPath(ApiUrls.inAppMessageUrl);
            ApiUrls.gdprBaseUrl = serverUrl + getUrlPath(ApiUrls.gdprBaseUrl);
            ApiUrls.webApiBaseUrl = serverUrl + getUrlPath(ApiUrls.webApiBaseUrl);
            ApiUrls.configUrl = serverUrl + getUrlPath(ApiUrls.configUrl);
        }

        // The derived URLs are rebuilt from the base URLs chosen above, so they must run after the
        // mode branches; the %s placeholders are filled in later by callers.
        ApiUrls.gdprRequestUrl = ApiUrls.gdprBaseUrl + "/api/opengdpr_requests";
        ApiUrls.eventBulkUrl = ApiUrls.eventBaseUrl + "/api/v6/event/bulk/%s";
        ApiUrls.deferredDeeplinkUrl = ApiUrls.eventBaseUrl + "/api/v6/deferred-deeplink/%s";
        ApiUrls.drworksUrl = ApiUrls.eventBaseUrl + "/api/v6/drworks/%s";
        ApiUrls.actionHistoryListUrl = ApiUrls.webApiBaseUrl + "/api/v6/ActionHistory/List";
        ApiUrls.actionHistoryDeviceUrl = ApiUrls.webApiBaseUrl + "/api/v6/actionhistory/%s/device/%s";
        ApiUrls.actionHistoryUserUrl = ApiUrls.webApiBaseUrl + "/api/v6/actionhistory/%s/user/%s";
        ApiUrls.initUrl = ApiUrls.eventBaseUrl + ApiUrls.initPath;
    }

    /**
     * Sets the stacking notification option.
     *
     * <p>Only the two flags are stored; the text parameters are not used.</p>
     *
     * @param useStacking The flag indicating whether to use stacking or not.
     * @param useTitleForStacking The flag indicating whether to use title for stacking or not.
     * @param stackingContentTitle The title for stacked notification.
     * @param stackingContentText The text for stacked notification.
     * @param stackingBigContentTitle The big content title for stacked notification.
     * @param stackingBigContentSummaryText The big content summary text for stacked notification.
     */
    public void setStackingNotificationOption(
            boolean useStacking,
            boolean useTitleForStacking,
            String stackingContentTitle,
            String stackingContentText,
            String stackingBigContentTitle,
            String stackingBigContentSummaryText
    ) {
        try {

            ((SdkController) controller).putDataRegistry(
                    new PreferenceEntry(
                            PreferenceKey.LONG_PUSH_DB_USE_STACKING,
                            useStacking ? (long) 1 : (long) 0,
                            5,
                            "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                            true
                    )
            );

            ((SdkController) controller).putDataRegistry(
                    new PreferenceEntry(
                            PreferenceKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING,
                            useTitleForStacking ? (long) 1 : (long) 0,
                            5,
                            "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                            true
                    )
            );
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set stacking option properties", true);
        }
    }


    /**
     * Sets whether to stop popup or not.
     *
     * @param flag The flag indicating whether to stop popup or not.
     */
    public void setStopPopUpFlag(boolean flag) {
        // Stored as 1 or 0 so getStopPopUpFlag, which only treats 1 as set, can read it back.
        if (flag) {
            ((SdkController) controller).putDataRegistry(
                    new PreferenceEntry(
                            PreferenceKey.LONG_POP_UP_STOP_FLAG,
                            (long)1,
                            5,
                            "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO",
                            true
                    )
            );
        } else {
            ((SdkController) controller).putDataRegistry(
                    new PreferenceEntry(
                            PreferenceKey.LONG_POP_UP_STOP_FLAG,
                            (long)0,
                            5,
                            "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO",
                            true
                    )
            );
        }
    }


    /**
     * Sets the time interval for sending events and reschedules the upload.
     *
     * @param timeInterval The time interval to set.
     */
    public void setTimeInterval(int timeInterval) {

        StateHolder stateHolder = StateHolder.Holder.INSTANCE;
        stateHolder.timeInterval = timeInterval;
        // The running schedule is cancelled and restarted so the new interval applies right away
        // instead of after the current wait.
        stateHolder.cancelSchedule();
        stateHolder.schedule();

        AbxLog.v("set EventUploadTimeInterval : " + timeInterval, true);
    }


    /**
     * Shows a notification with the given intent in the background.
     *
     * @param context The application context.
     * @param intent The intent containing the notification data.
     */
    public void showNotification(Context context, Intent intent) {
        this.context = context;

        // Building the styles can load resources such as images, so it runs on the background
        // executor rather than the calling thread.
        this.runInBackGroundWithoutOrder(
                new Runnable() {
                    @Override
                    public void run() {
                        PushNotificationBuilder pushStyle;

                        String action = intent.getAction();

                        // Both legacy C2DM and FCM receive actions carry the payload in the same
                        // "abx:gf:fcm" extra.
                        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)
                                || "com.google.android.fcm.intent.RECEIVE".equals(action)) {

                            Bundle extras = intent.getExtras();
                            String messages = extras.getString("abx:gf:fcm");
                            JSONObject customAlertText = null;
                            String locale = "";

                            try {
                                JSONObject json = new JSONObject(messages);

                                // The cast throws ClassCastException, not JSONException, if
                                // custom_alert is not an object, and that is not caught by the
                                // handler below.
                                customAlertText = (JSONObject) json.get("custom_alert");
                                locale = CommonUtils.getLanguage(context);

                                AbxLog.d("Notification setting default language : " + locale, false);
                                JSONObject parsedCustomAlertText = AndroidHelper.findJsonObject(locale, customAlertText, json);

                                // Style precedence for remote pushes: a non-empty image gives the
                                // big picture style, else non-empty big text gives the big text
                                // style, else the plain style.
                                String resultImage = !parsedCustomAlertText.has("img") ? "" :
                                        AndroidHelper.hasNonEmptyValue(parsedCustomAlertText, "img") ?
                                                parsedCustomAlertText.getString("img") : "";

                                if (!CommonUtils.isNullOrEmpty(resultImage)) {
                                    pushStyle = new BigPictureNotificationBuilder(context, intent, pushBridge);
                                } else {
                                    String resultBigText = !parsedCustomAlertText.has("big_text_body") ? "" :
                                            AndroidHelper.hasNonEmptyValue(parsedCustomAlertText, "big_text_body") ?
                                                    parsedCustomAlertText.getString("big_text_body") : "";

                                    if (!CommonUtils.isNullOrEmpty(resultBigText)) {
                                        pushStyle = new BigTextNotification(context, intent, pushBridge);
                                    } else {
                                        pushStyle = new PushNotificationBuilder(context, intent, pushBridge);
                                    }
                                }
                            } catch (JSONException je) {
                                pushStyle = null;
                                AbxLog.e("ERROR::Can't create JSON Object from received data", false);
                            }
                        } else if ("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE".equals(action)) {
                            Bundle extras = intent.getExtras();
                            String style = extras.getString("style");

                            // Client pushes carry their style explicitly, set when they were
                            // scheduled; a missing or unknown style shows nothing.
                            if (CommonUtils.isNullOrEmpty(style)) {
                                pushStyle = null;
                                AbxLog.d("style is empty", false);
                            } else {
                                if ("BIG_TEXT_STYLE".equals(style)) {
                                    pushStyle = new BigTextNotification(context, intent, pushBridge);
                                } else if ("BIG_PICTURE_STYLE".equals(style)) {
                                    pushStyle = new BigPictureNotificationBuilder(context, intent, pushBridge);
                                } else {
                                    AbxLog.d("Doesn't match with local notification style", false);
                                    pushStyle = null;
                                }
                            }
                        } else {
                            pushStyle = null;
                        }

                        // Every path that cannot build a style ends here, so no notification is
                        // posted for it.
                        if (pushStyle == null) {
                            AbxLog.d("pushStyle is null", false);
                            return;
                        }

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        Notification notification = pushStyle.builder.getNotification();

                        // Posting with the style's notification ID means a later notification with
                        // the same ID replaces this one.
                        int id = pushStyle.eventId;
                        notificationManager.notify(id, notification);

                        AbxLog.d("showNotification id: " + id, false);
                    }
                }
        );
    }


    /**
     * Stops the controller.
     *
     * <p>This method shuts down the executor service of the controller, if it is not
     * {@code null}, and shuts down the session logger, if one exists.</p>
     */
    public void stopController() {

        // shutdown() lets already queued commands finish but accepts no new ones; submit calls
        // after this are not run.
        ExecutorService executor = ((SdkController) controller).executor;

        if (executor != null) {
            executor.shutdown();
        }

        if(((SdkController) controller).configStore != null) {
            ((SdkController) controller).configStore.close();
        }
    }


    public void updateOsPushEnable(boolean pushEnable) {

        // Unchanged values return early, so set_push is only logged when the OS-level state
        // actually flips.
        if (getOsPushEnable() == pushEnable) {
            return;
        }

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;
            dataRegistry.getClass();

            dataRegistry.put(
                    new PreferenceEntry(
                            PreferenceKey.BOOLEAN_IS_PUSH_ENABLE_OS,
                            Boolean.valueOf(pushEnable),
                            5,
                            "com.igaworks.v2.core.push.PushController",
                            true
                    )
            );
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return;
        }
        OsPushEnableTracker.Holder.INSTANCE.track(pushEnable);

        Event event = new Event(
                "abx",
                "set_push",
                null,
                0,
                0);

        ((SdkController) controller).logKeyValue(event.group, event.name);
        ((SdkController) controller).logEvent(event);

        AbxLog.d("CoreWrapper.updateOsPushEnable is called", true);
    }


    /**
     * Update PushEnable Value and trigger tracking event
     *
     * @param pushEnable: updated push enable value
     */
    public void updatePushEnable(boolean pushEnable) {
        // The app-level flag follows the same rule: no save and no set_push event when the value
        // is unchanged.
        if (getPushEnable() == pushEnable) {
            return;
        }

        ((SdkController) controller).dataRegistry.put(
                new PreferenceEntry(
                        PreferenceKey.BOOLEAN_IS_PUSH_ENABLE,
                        pushEnable,
                        5,
                        "com.igaworks.v2.core.push.PushController",
                        true
                )
        );

        Event event = new Event(
                "abx",
                "set_push",
                null,
                0,
                0);

        ((SdkController) controller).logKeyValue(event.group, event.name);
        ((SdkController) controller).logEvent(event);
    }

    public String getLargeIconName() {
        if (controller == null) {
            return "";
        }

        ((SdkController) controller).dataRegistry.getClass();
        String largeIconName = "";

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            // A missing entry returns null, not the empty string used when the controller is null.
            largeIconName = dataRegistry.getString(
                    PreferenceKey.STRING_PUSH_DB_LARGE_ICON_NAME,
                    null
            );
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        if (largeIconName == null) {
            AbxLog.d("ERROR :: can't get large_icon_value", true);
        }

        return largeIconName;
    }

    public String getNotificationChannelDescription() {
        if (controller == null) {
            return "";
        }

        ((SdkController) controller).dataRegistry.getClass();
        String description = "";

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            description = dataRegistry.getString(
                    PreferenceKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION,
                    null
            );
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return description;
    }

    public String getNotificationChannelName() {
        if (controller == null) {
            return "";
        }

        ((SdkController) controller).dataRegistry.getClass();
        String name = "";

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            name = dataRegistry.getString(
                    PreferenceKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME,
                    null
            );
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return name;
    }

    public String getRegistrationID() {
        if (controller == null) {
            return "";
        }

        ((SdkController) controller).dataRegistry.getClass();
        String registrationID = "";

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            registrationID = dataRegistry.getString(
                    PreferenceKey.STRING_REGISTRATION_ID,
                    null
            );
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return registrationID;
    }

    public String getSmallIconName() {
        if (controller == null) {
            return "";
        }

        ((SdkController) controller).dataRegistry.getClass();
        String smallIconName = "";

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            smallIconName = dataRegistry.getString(
                    PreferenceKey.STRING_PUSH_DB_SMALL_ICON_NAME,
                    null
            );
        } catch (Exception err) {
            // Unlike the other string getters, a read failure returns "" here, while a missing
            // entry still returns null.
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
            return "";
        }

        if (smallIconName == null) {
            AbxLog.d("ERROR :: can't get small_icon_value", true);
        }

        return smallIconName;
    }

    public String getStackingBigContentSummaryText() {
        if (controller == null) {
            return "";
        }

        ((SdkController) controller).dataRegistry.getClass();
        String bigContentSummaryText = "";

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            bigContentSummaryText = dataRegistry.getString(
                    PreferenceKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT,
                    null
            );
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return bigContentSummaryText;
    }

    public String getStackingBigContentTitle() {
        if (controller == null) {
            return "";
        }

        ((SdkController) controller).dataRegistry.getClass();
        String bigContentTitle = "";

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            bigContentTitle = dataRegistry.getString(
                    PreferenceKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT,
                    null
            );
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return bigContentTitle;
    }

    public String getStackingContentText() {
        if (controller == null) {
            return "";
        }

        ((SdkController) controller).dataRegistry.getClass();
        String contentTextMsgValue = "";

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            contentTextMsgValue = dataRegistry.getString(
                    PreferenceKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT,
                    null
            );
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return contentTextMsgValue;
    }

    public String getStackingContentTitle() {
        if (controller == null) {
            return "";
        }

        ((SdkController) controller).dataRegistry.getClass();
        String contentTitleMsgValue = "";

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;

            contentTitleMsgValue = dataRegistry.getString(
                    PreferenceKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE,
                    null
            );
        } catch (Exception err) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + err.toString(), true);
        }

        return contentTitleMsgValue;
    }


    public void onPause(Activity activity) {
        if(activity != null) {
            this.context = activity.getApplicationContext();
        }
        SdkController controller = (SdkController) this.controller;
        ComponentRegistry componentRegistry = (ComponentRegistry) controller.components;
        // The foreground flag is cleared synchronously, before the pause command is queued, so
        // isForeground() reports false right away.
        componentRegistry.getEventBuffer().isForeground.set(false);

        controller.submit(SdkController.Command.ON_PAUSE);
    }


    /**
     * Cancels the client push events with the given IDs, unless the SDK is disabled.
     *
     * @param context The application context.
     * @param eventIdList The list of event IDs to cancel.
     */
    public void cancelClientPushEvent(Context context, int[] eventIdList) {
        if (isSelvedexDisabled()) {
            return;
        }
        // The array must be non-null; an empty array cancels nothing.
        for (int i = 0; i < eventIdList.length; i++) {
            PushScheduler.cancel(context, eventIdList[i], pushBridge);
        }
    }

    /**
     * Sets the notification option for localPush
     *
     * <p>This method sets the priority and visibility of notifications.</p>
     *
     * @param pPriority    The notification priority.
     * @param pVisibility  The notification visibility.
     */
    public void setNotificationOption(int pPriority, int pVisibility) {
        try {
            ((SdkController) controller).putDataRegistry(
                    new PreferenceEntry(
                            PreferenceKey.LONG_PUSH_DB_PRIORITY,
                            (long) pPriority,
                            5,
                            "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                            true
                    )
            );

            ((SdkController) controller).putDataRegistry(
                    new PreferenceEntry(
                            PreferenceKey.LONG_PUSH_DB_VISIBILITY,
                            (long) pVisibility,
                            5,
                            "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                            true
                    )
            );
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set push properties", true);
        }
    }


    /**
     * Set the push icon style for localPush
     *
     * <p>This method sets the icon of the notification.</p>
     *
     * @param context            The application context.
     * @param smallIconName      The name of the small icon.
     * @param largeIconName      The name of the large icon.
     * @param colorCode          The color code for the notification, defined as an {@link AdBrixRm.PushColor}.
     */
    public void setPushIconStyle(Context context, String smallIconName, String largeIconName, AdBrixRm.PushColor colorCode) {
        try {
            int argb;
            switch (colorCode) {
                case BLACK:
                    // Set argb value to black
                    argb = Color.BLACK;
                    break;

                case BLUE:
                    // Set argb value to blue
                    argb = Color.BLUE;
                    break;

                case WHITE:
                    // Set argb value to white
                    argb = Color.WHITE;
                    break;

                case RED:
                    // Set argb value to red
                    argb = Color.RED;
                    break;

                case GREEN:
                    // Set argb value to green
                    argb = Color.GREEN;
                    break;

                case YELLOW:
                    // Set argb value to yellow
                    argb = Color.YELLOW;
                    break;

                default:
                    // No color by default
                    argb = -1;
                    break;
            }

            ((ComponentRegistry) this.core).getNotificationData().properties.setPushIconStyle(
                    smallIconName,
                    largeIconName,
                    argb
            );
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    public void event(String eventName, JSONObject property) {

        ((SdkController) controller).logKeyValue("custom",eventName);
        // The property object is converted to a map as it is, without the data type prefixes that
        // user properties get.
        Event event = new Event(
                "custom",
                eventName,
                CommonUtils.getMapFromJSONObject(property),
                0,
                0
        );

        ((SdkController) controller).logEvent(event);
    }
    public void postAbxEvent(String eventName, JSONObject property) {

        ((SdkController) controller).logKeyValue("abx",eventName);
        Event event = new Event(
                "abx",
                eventName,
                CommonUtils.getMapFromJSONObject(property),
                0,
                0
        );

        ((SdkController) controller).logEvent(event);
    }

    /**
     * Builds a set of user properties from the provided JSON object.
     *
     * <p>This method takes a JSON object containing user property key-value pairs and builds
     * an EventCheck object representing the user properties. It limits the number of user
     * properties to the maximum allowed and returns the EventCheck object for further use.</p>
     *
     * @param extra The JSON object containing user property key-value pairs.
     * @return The EventCheck object representing the user properties.
     */
    public final EventCheck buildUserProperties(JSONObject extra) {

        EventCheck eventCheck = new EventCheck();

        UserProperties currentUserPropertyModel = this.getCurrentUserPropertyModel();

        extra = CommonUtils.truncate(extra, this.getPropertyMaxSize());

        JSONObject jsonObject = CommonUtils.parseValueWithDataType(extra, CommonUtils.FixType.PREFIX);

        Iterator<String> keys = jsonObject.keys();
        int propertiesSize = currentUserPropertyModel.properties.size();

        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Same limit as saveCi but keys are stored unprefixed; a key that fails to read is
                // skipped without counting against the limit.
                if (propertiesSize < ((ComponentRegistry) this.core).getEventFilter().maxPropertyKeys) {
                    eventCheck.put(key, jsonObject.get(key));
                    propertiesSize++;
                } else {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + ((ComponentRegistry) this.core).getEventFilter().maxPropertyKeys, true);
                    break;
                }
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: ", e, true);
            }
        }

        return eventCheck;
    }

    /**
     * Stores the notification channel settings with the given parameters.
     *
     * @param pNotificationChannelName The name of the notification channel.
     * @param pNotificationChannelDescription The description of the notification channel.
     * @param pNotificationChannelImportance The importance level of the notification channel.
     * @param pNotificationChannelVibrate Whether the notification channel supports vibration or not.
     */
    public void setNotificationChannel(
            String pNotificationChannelName,
            String pNotificationChannelDescription ,
            int pNotificationChannelImportance,
            boolean pNotificationChannelVibrate
    ) {
        ((SdkController) controller).putDataRegistry(new PreferenceEntry(
                        PreferenceKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME,
                        pNotificationChannelName,
                        5,
                        "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                        true
                )
        );

        ((SdkController) controller).putDataRegistry(new PreferenceEntry(
                        PreferenceKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION,
                        pNotificationChannelDescription,
                        5,
                        "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                        true
                )
        );

        ((SdkController) controller).putDataRegistry(new PreferenceEntry(
                        PreferenceKey.LONG_PUSH_DB_IMPORTANCE,
                        (long) pNotificationChannelImportance,
                        5,
                        "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                        true
                )
        );

        ((SdkController) controller).putDataRegistry(new PreferenceEntry(
                        PreferenceKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE,
                        pNotificationChannelVibrate ? (long)1 : (long)0,
                        5,
                        "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                        true
                )
        );
    }

    /**
     * Sets the push icon style without a color.
     *
     * @param pContext The application context.
     * @param pPushIconSmallName The name of the small push icon.
     * @param pPushIconLargeName The name of the large push icon.
     */
    public void setPushIconStyle(Context pContext, String pPushIconSmallName, String pPushIconLargeName) {
        // -1 means no color, so a color set earlier is kept.
        this.setPushIconStyle(pContext, pPushIconSmallName, pPushIconLargeName, -1);
    }

    /**
     * Stores the push icon style; the ARGB value is only stored if it is not -1.
     *
     * @param pPushIconSmallName The name of the small push icon.
     * @param pPushIconLargeName The name of the large push icon.
     * @param pPushArgb The ARGB value of the push icon.
     */
    public void setPushIconStyle(String pPushIconSmallName, String pPushIconLargeName, int pPushArgb) {
        try {
            ((SdkController) controller).putDataRegistry(
                    new PreferenceEntry(
                            PreferenceKey.STRING_PUSH_DB_SMALL_ICON_NAME,
                            pPushIconSmallName,
                            5,
                            "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                            true
                    )
            );

            ((SdkController) controller).putDataRegistry(
                    new PreferenceEntry(
                            PreferenceKey.STRING_PUSH_DB_LARGE_ICON_NAME,
                            pPushIconLargeName,
                            5,
                            "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                            true
                    )
            );


            // -1 marks "no color", so a color set earlier is kept when -1 is passed; pure white
            // with full alpha is also -1 as an ARGB int and is therefore never stored.
            if (pPushArgb != -1) {
                ((SdkController) controller).putDataRegistry(
                        new PreferenceEntry(
                                PreferenceKey.LONG_PUSH_DB_ARGB,
                                (long) pPushArgb,
                                5,
                                "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                                true
                        )
                );
            }
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set push properties", true);
        }
    }

    public String getSDKVersion() {
        return "2.3.1.8";
    }
}
