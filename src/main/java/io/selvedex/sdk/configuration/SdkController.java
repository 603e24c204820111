/*
 * Routes SDK calls through a command queue onto an executor, and keeps the current AbxContext that
 * each command is handed to. Public methods call submit, which wraps a command and its arguments
 * in a CommandTask. Until the first ON_RESUME that follows INITIALIZE, most commands wait in
 * commandQueue; after that flush they go straight to the executor. CommandTask.execute sends each
 * command to abxContext and then calls afterCommand. The context is switched through
 * changeAbxContext by initialize results, restart, delete, GDPR requests, and the pause and stop
 * values that registerListeners watches in dataRegistry.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.core.LifecycleHandler;
import io.selvedex.sdk.core.ModuleRegistry;
import io.selvedex.sdk.core.Resettable;
import io.selvedex.sdk.core.SdkComponents;
import io.selvedex.sdk.core.ComponentRegistry;
import io.selvedex.sdk.core.StateHolder;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.session.AbxContext;
import io.selvedex.sdk.session.DisabledContext;
import io.selvedex.sdk.session.InitializingState;
import io.selvedex.sdk.session.SessionController;
import io.selvedex.sdk.data.SdkVersion;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.EventCheck;
import io.selvedex.sdk.domain.model.SdkState;
import io.selvedex.sdk.domain.model.UserProperties;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.exception.NotInitializedException;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.registry.RegistryListener;
import io.selvedex.sdk.repository.ConfigStore;
import io.selvedex.sdk.deeplink.DeeplinkUtils;
import io.selvedex.sdk.task.FirstOpenTask;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fields below must be set before submit, disableSdk, changeAbxContext or onRestartCompleted
 * do any work. Each of those methods returns early with a debug log while the fields it needs are
 * still null.
 */
public class SdkController implements SdkConfiguration {

    /**
     * Set to true as soon as INITIALIZE is handed to the executor, not when initialization
     * succeeds. From then on, submit lets RUN_IN_BACKGROUND_WITHOUT_ORDER, RESTART_SDK,
     * DELETE_USER_DATA_AND_STOP_SDK and INSERT_PUSH_DATA skip the queue.
     */
    public boolean initialized = false;
    /**
     * Becomes true once the first queued ON_RESUME is submitted after initialization. From then on
     * every command bypasses the queues, and nothing in this class sets it back to false.
     */
    public boolean flushed = false;
    /**
     * Guards RESTART_SDK so that a second restart is ignored while one is running. It is cleared
     * in onRestartCompleted.
     */
    public boolean restarting = false;
    /**
     * Guards DELETE_USER_DATA_AND_STOP_SDK in the same way, and is cleared in onSdkStopped.
     */
    public boolean deleting = false;
    public SdkComponents components;
    public ConfigStore configStore;
    /**
     * Holds every command except ON_RESUME and INITIALIZE submitted before the flush, in arrival
     * order. It is drained onto the executor once flushed becomes true.
     */
    public Queue<CommandTask> commandQueue;
    /**
     * Holds ON_RESUME commands that arrive before the flush. Only the first one is ever run; the
     * rest are discarded when the flush happens.
     */
    public Queue<CommandTask> resumeQueue;
    public DataRegistry dataRegistry;
    /**
     * If found shut down at submit time, it is replaced with a new single-thread executor.
     */
    public ExecutorService executor;
    public LifecycleHandler lifecycle;
    /**
     * The state object that every command is delegated to. Replacing it through changeAbxContext
     * changes how later commands behave.
     */
    public AbxContext abxContext;

    /**
     * Runs one CommandMessage on the executor thread. Arguments are read by position and cast, so
     * callers of submit must pass them in exactly the order and types each case below expects.
     */
    public class CommandTask implements Runnable {
        public CommandMessage message;

        public CommandTask(Command command, Object... args) {
            message = new CommandMessage(command, args);
        }

        /**
         * afterCommand is reached only when a case ends with break. The early returns in
         * GDPR_FORGET_ME, DELETE_USER_DATA_AND_STOP_SDK and RESTART_SDK skip it, and so does any
         * thrown exception.
         */
        public final void execute(CommandMessage message) {
            switch (message.command) {
                case CHANGE_ABX_CONTEXT:
                    abxContext = (AbxContext) message.args[0];
                    break;
                // The arguments are context, app key and secret key, in that order. The result
                // callbacks decide whether the next context is SessionController or
                // DisabledContext.
                case INITIALIZE:
                    abxContext.initialize((Context) message.args[0], (String) message.args[1], (String) message.args[2])
                            .onSuccess(this::handleSuccess)
                            .onFailure(this::handleFailure);
                    break;
                case SAVE_USER_PROPERTY:
                    abxContext.saveUserProperty((EventCheck) message.args[0]);
                    break;
                case SAVE_USER_PROPERTY_WITHOUT_EVENT:
                    abxContext.saveUserPropertyWithoutEvent((EventCheck) message.args[0]);
                    break;
                case CLEAR_USER_PROPERTY:
                    abxContext.clearUserProperty();
                    break;
                case GET_USER_ID:
                    abxContext.getUserId((Completion) message.args[0]);
                    break;
                case LOG_EVENT:
                    abxContext.logEvent((Event) message.args[0]);
                    break;
                case LOG_SAME_EVENT_WITH_PAGING:
                    abxContext.logSameEventWithPaging((String) message.args[0], (List) message.args[1]);
                    break;
                case FLUSH_ALL_EVENTS:
                    abxContext.flushAllEvents((Completion) message.args[0]);
                    break;
                case ON_RESUME:
                    abxContext.onResume((Activity) message.args[0]);
                    break;
                case ON_PAUSE:
                    abxContext.onPause();
                    break;
                case DEEPLINK:
                    abxContext.deeplink((Activity) message.args[0]);
                    break;
                case DEEPLINK_WITH_INTENT:
                    abxContext.deeplinkWithIntent((Intent) message.args[0]);
                    break;
                case GDPR_FORGET_ME:

                    // A no-op callback is passed here. If forget-me is already recorded and
                    // synced, the command ends without contacting configStore; otherwise the
                    // forget request is sent and the SDK is disabled.
                    if (DeeplinkUtils.isGdprForgetMe(dataRegistry, () -> {})) {
                        AbxLog.i("Set GDPR Sync set:: " + DeeplinkUtils.isGdprSynced(dataRegistry), true);
                        if (DeeplinkUtils.isGdprSynced(dataRegistry))
                        {
                            // GDPR set is already sync!
                            AbxLog.i("Set GDPR is already set the 'true'", true);
                            return;
                        }
                    }

                    configStore.requestGdprForget();
                    disableSdk("GDPR FORGET ME");
                    break;
                case PUT_DATA_REGISTRY:
                    abxContext.putDataRegistry((PreferenceEntry) message.args[0]);
                    break;
                // Both variants run the Runnable the same way on the executor thread. They differ
                // only in how submit routes them: the unordered one skips the queue once
                // initialized is true.
                case RUN_IN_BACKGROUND_IN_ORDER:
                case RUN_IN_BACKGROUND_WITHOUT_ORDER:
                    Runnable runnable = (Runnable) message.args[0];
                    runnable.run();
                    break;
                case DELETE_USER_DATA_AND_STOP_SDK:
                    String userId = (String) message.args[0];
                    Runnable onSuccess = (Runnable) message.args[1];
                    Runnable onFailure = (Runnable) message.args[2];
                    // The request is refused while paused or while GDPR forget-me is set, and
                    // onFailure is the only callback run. Unlike the GDPR case, gdprForgetMe is
                    // passed here as the callback.
                    if (DeeplinkUtils.isSelvedexPause(dataRegistry) || DeeplinkUtils.isGdprForgetMe(dataRegistry, SdkController.this::gdprForgetMe)) {
                        if (onFailure != null) {
                            onFailure.run();
                        }
                        AbxLog.d("deleteUserDataAndStopSDK is failed due to (gdpr || pause || stop)", false);
                        return;
                    }

                    // The sync state is refreshed before it is read, so a deletion that already
                    // synced reports success without calling the server again.
                    DeeplinkUtils.updateSyncState(dataRegistry);
                    if (DeeplinkUtils.getSyncState(dataRegistry) == SdkState.DELETE_SYNCED) {
                        AbxLog.d("Delete user data already synced!", true);
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                        return;
                    }

                    if (deleting) {
                        AbxLog.d("Delete API is already processing!", true);
                        return;
                    }

                    // The flag is set before the asynchronous call. onComplete clears it and
                    // disables the SDK whether the deletion succeeded or failed.
                    setDeleting(true);
                    abxContext.deleteUserDataAndStopSDK(userId)
                            .onSuccess(empty -> { if (onSuccess != null) { onSuccess.run(); }})
                            .onFailure(exception -> { if (onFailure != null) { onFailure.run(); } })
                            .onComplete(CommandTask.this::onSdkStopped);

                    break;
                case RESTART_SDK:
                    String uid = (String) message.args[0];
                    Runnable onRestartSuccess = (Runnable) message.args[1];
                    Runnable onRestartFailure = (Runnable) message.args[2];
                    // Applies the same pause and GDPR refusal as deletion, with onRestartFailure
                    // as the only callback run.
                    if (DeeplinkUtils.isSelvedexPause(dataRegistry) || DeeplinkUtils.isGdprForgetMe(dataRegistry, SdkController.this::gdprForgetMe)) {
                        if (onRestartFailure != null) {
                            onRestartFailure.run();
                        }
                        AbxLog.d("restartSDK is failed due to (gdpr || pause || stop)", false);
                        return;
                    }

                    DeeplinkUtils.updateSyncState(dataRegistry);

                    if (DeeplinkUtils.getSyncState(dataRegistry) == SdkState.INIT_RESTART_SYNCED) {
                        AbxLog.d("Restart already synced!", true);
                        if (onRestartSuccess != null) {
                            onRestartSuccess.run();
                        }
                        return;
                    }

                    // A restart still in flight makes this request return with neither callback
                    // run.
                    if (restarting) {
                        AbxLog.d("InitRestart API is already processing!", true);
                        return;
                    }

                    setRestarting(true);
                    // The SDK is brought back before the callbacks run, so that what they log is kept.
                    abxContext.restartSDK(uid).onComplete(SdkController.this::onRestartCompleted)
                            .onSuccess(empty -> { if (onRestartSuccess != null) { onRestartSuccess.run(); }})
                            .onFailure(exception -> { if (onRestartFailure != null) { onRestartFailure.run(); } });
                    break;
                case FETCH_ACTION_HISTORY_FROM_SERVER:
                    String packageName = (String) message.args[0];
                    ActionHistoryIdType idType = (ActionHistoryIdType) message.args[1];
                    List fieldList = (List) message.args[2];
                    Completion completion = (Completion) message.args[3];
                    abxContext.fetchActionHistoryFromServer(packageName, idType, fieldList, completion);
                    break;
                case INSERT_PUSH_DATA:
                    String pushInfo = (String) message.args[0];
                    abxContext.insertPushData(pushInfo);
                    break;
                case GET_ACTION_HISTORY:
                    // The casts unbox Integer values, so a null page or size throws here. run
                    // catches the exception and the message is dropped.
                    int page = (Integer) message.args[0];
                    int size = (Integer) message.args[1];
                    List fields = (List) message.args[2];
                    Completion pageCompletion = (Completion) message.args[3];
                    abxContext.getActionHistory(page, size, fields, pageCompletion);
                    break;
                case GET_ALL_ACTION_HISTORY:
                    List allfields = (List) message.args[0];
                    Completion allHistoryCompletion = (Completion) message.args[1];
                    abxContext.getAllActionHistory(allfields, allHistoryCompletion);
                    break;
                case DELETE_ACTION_HISTORY:
                    String authorization = (String) message.args[0];
                    String actionId = (String) message.args[1];
                    // Casting an Object to long requires a Long argument; an Integer argument
                    // throws ClassCastException, which run logs before dropping the message.
                    long timestamp = (long) message.args[2];
                    Completion deleteCompletion = (Completion) message.args[3];
                    abxContext.deleteActionHistory(authorization, actionId, timestamp, deleteCompletion);
                    break;
                case DELETE_ALL_ACTION_HISTORY:
                    abxContext.deleteAllActionHistory((String) message.args[0], (ActionHistoryIdType) message.args[1], (Completion) message.args[2]);
                    break;
                case CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB:
                    abxContext.clearSyncedActionHistoryInLocalDB((Completion) message.args[0]);
                    break;
                case CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB:
                    abxContext.clearAllActionHistoryInLocalDB();
                    break;
                case FETCH_IN_APP_MESSAGE:
                    abxContext.fetchInAppMessage((Completion) message.args[0]);
                    break;
                case GET_ALL_IN_APP_MESSAGE:
                    abxContext.getAllInAppMessage((Completion) message.args[0]);
                    break;
                case OPEN_IN_APP_MESSAGE:
                    String campaignId = (String) message.args[0];
                    Completion openCompletion = (Completion) message.args[1];
                    abxContext.openInAppMessage(campaignId, openCompletion);
                    break;
                case DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS:
                    abxContext.deleteAllInAppMessageDBContents();
                    break;
                default:
                    // Nothing is dispatched for an unknown command. The exception is caught by the
                    // outer handler in run, which logs it.
                    throw new IllegalStateException("Unexpected value: " + message.command);
            }

            abxContext.afterCommand();
        }

        @Override
        public void run() {
            // The outer catch logs any failure with the command name and drops that message, so
            // one bad command does not stop the executor thread from taking the next task.
            try {
                // A task without a message still calls afterCommand, so the context's post-command
                // step runs once per task.
                if (message == null) {
                    abxContext.afterCommand();
                    return;
                }
                try {
                    execute(message);
                } catch (NotInitializedException e) {
                    AbxLog.w(message.command + "\n" +
                            String.format("초기화전에 호출되었습니다. 하지만 초기화 이후 안전하게 처리됩니다. 메시지 : %s", e.toString()), true);
                }
            } catch (Exception e) {
                AbxLog.e(String.format("메시지를 처리하는 도중 에러가 발생했습니다. 해당 메시지는 무시합니다. 메시지 : %s", message.command.toString()), e, true);
            }
        }

        private void handleSuccess(String response) {
            // A successful initialize switches to SessionController, unless the SDK was disabled
            // while it ran. A failure disables the SDK with the failure message as the cause.
            if (abxContext instanceof DisabledContext) {
                return;
            }
            // changeAbxContext ignores a switch to the same class, so a second success while
            // SessionController is already active leaves the context unchanged.
            changeAbxContext(new SessionController(components, configStore));
            ((ComponentRegistry) components).getEventBuffer().isInitialized.set(true);
            AbxLog.d(response, true);
        }

        /**
         * The throwable's message doubles as the DisabledContext cause and the warning text.
         */
        private void handleFailure(Throwable throwable) {
            disableSdk(throwable.getMessage());
            AbxLog.w(throwable.getMessage(), true);
        }

        /**
         * Runs from onComplete after either callback. It clears the deleting guard before
         * disabling, so a later delete request is not blocked by a stale flag.
         */
        private void onSdkStopped() {
            setDeleting(false);
            disableSdk("SDK STOPPED");
        }
    }

    /**
     * Goes through submit, so the keys are only used once the executor runs the task.
     */
    public void initialize(Context context, String appKey, String secretKey) {
        submit(Command.INITIALIZE, context, appKey, secretKey);
    }

    public void logEvent(Event event) {
        submit(Command.LOG_EVENT, event);
    }

    /**
     * The foreground flag is set right away on the calling thread, even when ON_RESUME itself is
     * held in resumeQueue. configStore is told about the activity directly, outside the command
     * queue.
     */
    public void onResume(Activity activity) {
        ((ComponentRegistry) components).getEventBuffer().isForeground.set(true);
        submit(Command.ON_RESUME, activity);
        if (configStore != null) {
            configStore.onActivityResumed(activity);
        }
    }

    public void putDataRegistry(PreferenceEntry preferenceEntry) {
        submit(Command.PUT_DATA_REGISTRY, preferenceEntry);
    }

    @Override
    public DataRegistry getDataRegistry() throws NullPointerException {
        // Throws NullPointerException when called before dataRegistry is assigned.
        return Objects.requireNonNull(dataRegistry);
    }

    /**
     * Joins key and value with a colon, so key "level" and value "3" send "level:3". Nothing
     * happens while configStore is null.
     */
    public void logKeyValue(String key, String value) {
        if (configStore != null) {
            configStore.showInAppMessageAsync(key + ":" + value);
        }
    }

    /**
     * Routing order: missing fields drop the command; a shut-down executor is replaced; after
     * initialize, four command types skip the queue; after the flush, everything goes straight
     * through. Example before the flush: LOG_EVENT A, ON_RESUME R1, ON_RESUME R2, then INITIALIZE.
     * INITIALIZE is submitted and initialized becomes true. R1 is submitted and R2 is discarded.
     * Finally A is submitted with a fresh id and time.
     */
    public final void submit(Command command, Object... args) {
        if (executor == null || commandQueue == null || resumeQueue == null) {
            AbxLog.d("controller.submit is called before controller.startcontroller", true);
            return;
        }

        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }

        if (initialized && command == Command.RUN_IN_BACKGROUND_WITHOUT_ORDER) {
            submitTask(executor, new CommandTask(command, args));
            return;
        }

        // RESTART_SDK and DELETE_USER_DATA_AND_STOP_SDK are not queued once initialized is true,
        // so they can run ahead of commands still waiting in commandQueue.
        if (initialized && command == Command.RESTART_SDK) {
            submitTask(executor, new CommandTask(command, args));
            return;
        }

        if (initialized && command == Command.DELETE_USER_DATA_AND_STOP_SDK) {
            submitTask(executor, new CommandTask(command, args));
            return;
        }

        if (initialized && command == Command.INSERT_PUSH_DATA) {
            submitTask(executor, new CommandTask(command, args));
            return;
        }

        /// 큐에 큐등록하지 않고 바로 처리
        if (flushed) {
            submitTask(executor, new CommandTask(command, args));
            return;
        }

        // INITIALIZE is handed to the executor at once, even before the flush, and is never placed
        // in commandQueue.
        if (command == Command.INITIALIZE) {
            submitTask(executor, new CommandTask(command, args));
            initialized = true;
        } else if (command == Command.ON_RESUME) {
            resumeQueue.offer(new CommandTask(command, args));
        } else {
            if (command == Command.LOG_EVENT) {
                // id and time of a queued event are assigned when the queue is flushed
                Event event = (Event)args[0];
                if (event != null) {
                    event.eventId = null;
                    event.eventDateTime = null;
                    // The args array is rebuilt with the same event, keeping only the first
                    // argument.
                    args = new Object[] { event };
                }
            }
            commandQueue.offer(new CommandTask(command, args));
        }

        // The flush needs both a submitted INITIALIZE and at least one pending ON_RESUME. Without
        // an ON_RESUME, commands keep collecting in commandQueue. The resume task is submitted
        // before the queued commands.
        if (initialized && !resumeQueue.isEmpty() && !flushed) {
            CommandTask task = resumeQueue.poll();
            if (task != null) {
                submitTask(executor, task);
            }
            flushed = true;
            resumeQueue.clear();
        }

        if (flushed) {
            // Tasks are submitted in queue order, so commands made before the flush keep their
            // relative order on the executor.
            while (!commandQueue.isEmpty()) {
                CommandTask task = commandQueue.poll();
                if (task != null) {
                    if (task.message.command == Command.LOG_EVENT) {
                        Event event = (Event)task.message.args[0];
                        // An id and time are given only to events whose fields were cleared when
                        // they were queued; a null event is submitted unchanged. For a queued
                        // event, both values are taken from a single timestamp, so the id and the
                        // date agree with each other. They reflect when the queue was flushed,
                        // not when the event was logged.
                        if (event != null && event.eventId == null && event.eventDateTime == null) {
                            long now = System.currentTimeMillis();
                            event.eventId = CommonUtils.randomUUIDWithCurrentTime(now);
                            event.eventDateTime = CommonUtils.getCurrentUTCInDBFormat(now);
                            // A new task is built around the updated event; the command stays the
                            // same.
                            task = new CommandTask(task.message.command, new Object[] { event });
                        }
                    }
                    submitTask(executor, task);
                }
            }
        }
    }

    /**
     * The Future returned by executor.submit is not kept. Failures are seen only through the
     * logging inside CommandTask.run.
     */
    public final void submitTask(ExecutorService executor, CommandTask task) {
        AbxLog.d("submit()->" + task.message.command + " Thread: " + Thread.currentThread().getName(), true);
        executor.submit(task);
    }

    public boolean isMigrationNeeded() {
        DataRegistry registry = dataRegistry;
        if (registry == null) {
            AbxLog.d("dataRegistry is null", true);
            return false;
        }

        String deviceId = dataRegistry.getString(PreferenceKey.STRING_DFN_ID, null);
        if (!CommonUtils.isNullOrEmpty(deviceId)) {
            return false;
        }

        // A no-op callback is passed, so this check only reads the forget-me state.
        if (!DeeplinkUtils.isGdprForgetMe(dataRegistry, () -> {})) {
            return false;
        }

        String sdkVersion = dataRegistry.getString(PreferenceKey.STRING_SDK_VERSION, null);

        if (!sdkVersion.equals("2.3.1.6")) {
            return false;
        }

        if (DeeplinkUtils.isSelvedexPause(dataRegistry)) {
            return false;
        }

        if (DeeplinkUtils.isSelvedexAllStop(dataRegistry)) {
            return false;
        }

        return true;
    }

    /**
     * The SDK is stopped even when the context is already a DisabledContext. In that case the
     * context swap is skipped, but the stopped flag is still set, every module is still reset and
     * the cache is still cleared.
     */
    public void disableSdk(String cause) {
        if (components == null || configStore == null) {
            AbxLog.d("controller.disableSDK is called before controller.startcontroller", true);
            return;
        }

        // The cause string is passed into the new DisabledContext together with configStore.
        final AbxContext disabledContext = new DisabledContext(cause, configStore);

        changeAbxContext(disabledContext);
        ((ComponentRegistry) components).getEventBuffer().stopped.set(true);
        // reset every registered module
        for (Resettable resettable : ModuleRegistry.Holder.INSTANCE.resettables) {
            if (resettable != null) {
                resettable.reset();
            }
        }
        StateHolder.Holder.INSTANCE.cache.clear();
    }

    /**
     * The switch compares runtime classes, not instances. For example, replacing one
     * DisabledContext with another is refused, and the first cause is kept. Both this controller
     * and ComponentRegistry are updated, so they refer to the same context.
     */
    public void changeAbxContext(final AbxContext context) {
        if (abxContext == null || components == null) {
            AbxLog.d("controller.changeABXContext is called before controller.startcontroller", true);
            return;
        }

        if (abxContext.getClass() == context.getClass()) {
            AbxLog.d("Same ABXContext! : " + abxContext.getClass().getName() + ", Cannot change ABXContext!", true);
            return;
        }

        abxContext = context;

        ((ComponentRegistry) components).abxContext = context;
    }

    /**
     * Never returns null. When components is missing or reading the snapshot throws, it returns a
     * UserProperties built from null and an empty map.
     */
    public UserProperties getCurrentUserPropertyModel() {
        UserProperties userProperties;
        try {
            if (components == null) {
                AbxLog.d("controller.getCurrentUserPropertyModel is called before controller.startcontroller", true);
                userProperties = new UserProperties(null, new HashMap<>());
            } else {
                userProperties = ((ComponentRegistry) components).userPropertyProvider.get().getSnapshot();
            }
        } catch (Exception e) {
            AbxLog.e(e, true);
            userProperties = new UserProperties(null, new HashMap<>());
        }
        return userProperties;
    }

    public void gdprForgetMe() {
        submit(Command.GDPR_FORGET_ME);
    }

    /**
     * The restarting flag is cleared before the null checks, so a later restart is not blocked
     * even if this returns early.
     */
    public void onRestartCompleted() {
        setRestarting(false);

        if (abxContext == null || components == null || dataRegistry == null) {
            AbxLog.d("controller.onRestartCompleted is called before controller.startcontroller", true);
            return;
        }

        // Recovery happens only from the disabled state. The context is switched to
        // InitializingState, INITIALIZE is submitted again with the app and secret keys stored in
        // dataRegistry, the stopped flag is cleared, and onResume(null) sends a resume with no
        // activity.
        if (abxContext instanceof DisabledContext) {
            AbxContext newContext = new InitializingState(components, configStore);
            changeAbxContext(newContext);
            Context context = null;
            try {
                context = ((ComponentRegistry) components).context;
            } catch (Exception e) {
                AbxLog.d(Arrays.toString(e.getStackTrace()), true);
            }
            initialize(context, dataRegistry.getString(PreferenceKey.STRING_APPKEY, null), dataRegistry.getString(PreferenceKey.STRING_SECRETKEY, null));
            ((ComponentRegistry) components).getEventBuffer().stopped.set(false);
            onResume(null);
        }
    }

    /**
     * listenersEnabled is set to true before any listener is added. The callbacks receive the
     * previous and new PreferenceEntry for their key.
     */
    public void registerListeners() {
        dataRegistry.listenersEnabled = true;

        dataRegistry.addListener(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, this::onPauseChanged);
        dataRegistry.addListener(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, this::onAllStopChanged);
        // Any change to one of these four id keys commits the registry, through the shared
        // onRegistryChanged listener.
        List<PreferenceKey> registryKeys = Arrays.asList(
                PreferenceKey.STRING_LAST_FIRSTOPEN_ID,
                PreferenceKey.STRING_LAST_DEEPLINK_ID,
                PreferenceKey.STRING_LAST_OPEN_ID,
                PreferenceKey.STRING_DFN_ID);
        RegistryListener registryListener = this::onRegistryChanged;
        for (PreferenceKey key : registryKeys) {
            dataRegistry.addListener(key, registryListener);
        }
        dataRegistry.addListener(PreferenceKey.STRING_SDK_VERSION, this::onSdkVersionChanged);
        dataRegistry.addListener(PreferenceKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, this::onFetchModeChanged);
    }

    /**
     * A new value of 1 runs FirstOpenTask first and then disables the SDK with the cause "Selvedex
     * Pause". Any other value is ignored. A value that cannot be read as a long is logged and
     * ignored.
     */
    private void onPauseChanged(PreferenceEntry $old, PreferenceEntry $new) {
        try {
            long newValue = $new.getLong();
            if (newValue == 1) {
                FirstOpenTask firstOpenTask = new FirstOpenTask(configStore);
                firstOpenTask.execute();
                disableSdk("Selvedex Pause");
            }
        } catch (PreferenceEntry.ConfigException e) {
            AbxLog.e(e, true);
        }
    }

    /**
     * A new value of 1 disables the SDK with the cause "Selvedex All Stop". Other values do
     * nothing.
     */
    private void onAllStopChanged(PreferenceEntry $old, PreferenceEntry $new) {
        try {
            long newValue = $new.getLong();
            if (newValue == 1) {
                disableSdk("Selvedex All Stop");
            }
        } catch (PreferenceEntry.ConfigException e) {
            AbxLog.e(e, true);
        }
    }

    private void onFetchModeChanged(PreferenceEntry $old, PreferenceEntry $new) {
        // With no previous entry there is nothing to compare with, so the first write of the mode
        // never clears stored messages.
        if ($old == null) {
            return;
        }

        try {
            DfnInAppMessageFetchMode previousMode = DfnInAppMessageFetchMode.fromInteger($old.getInt());
            DfnInAppMessageFetchMode currentMode = DfnInAppMessageFetchMode.fromInteger($new.getInt());

            // The clear goes through submit, so it follows the same queueing rules as a call from
            // outside the class.
            if (previousMode != currentMode) {
                submit(Command.DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS);
            }
        } catch (PreferenceEntry.ConfigException e) {
            AbxLog.e(e, true);
        }
    }

    private void onRegistryChanged(PreferenceEntry $old, PreferenceEntry $new) {
        dataRegistry.commit();
    }

    private void onSdkVersionChanged(PreferenceEntry $old, PreferenceEntry $new) {
        if ($old == null) {
            return;
        }

        try {
            if (SdkVersion.compare($old.getString(), "2.3.0.0") >= 0) {
                return;
            }
            String oldValue = $old.getString();
            String newValue = $new.getString();

            AbxLog.d("SDKVersion changed, oldValue : " + oldValue + ", newValue : " + newValue, true);

            PreferenceEntry entry = new PreferenceEntry(PreferenceKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY,
                    0,
                    5,
                    SdkController.class.getName(),
                    true);
            dataRegistry.put(entry);

            entry = new PreferenceEntry(PreferenceKey.STRING_IN_APP_MESSAGE_CHECKSUM, null, 5, SdkController.class.getName(), true);
            dataRegistry.put(entry);

        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    private void setRestarting(boolean restarting) {
        this.restarting = restarting;
    }

    private void setDeleting(boolean deleting) {
        this.deleting = deleting;
    }

    /**
     * Holds a command and the argument array exactly as passed to the constructor.
     * CommandTask.execute reads args by index.
     */
    public static class CommandMessage {
        public CommandMessage(Command command, Object... args) {
            this.command = command;
            this.args = args;
        }
        public Command command;
        public Object[] args;
    }

    /**
     * Each constant is handled by one case in CommandTask.execute. submit also gives INITIALIZE,
     * ON_RESUME, LOG_EVENT and the four queue-bypassing commands their own routing.
     */
    public enum Command {
        CHANGE_ABX_CONTEXT, INITIALIZE,
        SAVE_USER_PROPERTY, SAVE_USER_PROPERTY_WITHOUT_EVENT, CLEAR_USER_PROPERTY,

        GET_USER_ID, LOG_EVENT, LOG_SAME_EVENT_WITH_PAGING, FLUSH_ALL_EVENTS,

        ON_RESUME, ON_PAUSE, DEEPLINK, DEEPLINK_WITH_INTENT, GDPR_FORGET_ME, PUT_DATA_REGISTRY, RUN_IN_BACKGROUND_IN_ORDER, RUN_IN_BACKGROUND_WITHOUT_ORDER,
        DELETE_USER_DATA_AND_STOP_SDK, RESTART_SDK,

        FETCH_ACTION_HISTORY_FROM_SERVER, INSERT_PUSH_DATA, GET_ACTION_HISTORY, GET_ALL_ACTION_HISTORY, DELETE_ACTION_HISTORY, DELETE_ALL_ACTION_HISTORY,
        CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB, CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB,

        FETCH_IN_APP_MESSAGE, GET_ALL_IN_APP_MESSAGE, OPEN_IN_APP_MESSAGE, DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS
    }
}
