/*
 * Drives an analytics session across the host app's activity lifecycle and passes public SDK calls
 * on to a ConfigStore. The constructor registers the controller as an observer of the Session,
 * LifecycleTracker and PeriodicTimer held in SdkComponents, and update() then logs each Event they
 * publish through the service. On resume it classifies the launch as first open, basic open,
 * deeplink open or push open, and starts a 60-second timer. Before the first open, it migrates any
 * V1 storage. On pause it refreshes the session, repeats the first-open check, resets the
 * frequency cap and commits the data registry. Most remaining methods forward unchanged to
 * ConfigStore, while initialize is refused with an error result.
 */
package io.selvedex.sdk.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;
import com.igaworks.v2.core.push.notification.AbxPushReceiver;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.ReferrerInfo;
import io.selvedex.sdk.core.ComponentRegistry;
import io.selvedex.sdk.core.EventQueue;
import io.selvedex.sdk.core.InstallReferrerListener;
import io.selvedex.sdk.core.SdkComponents;
import io.selvedex.sdk.core.ValueChain;
import io.selvedex.sdk.core.DeeplinkTracker;
import io.selvedex.sdk.deeplink.DeeplinkUtils;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DeeplinkQuery;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.EventCheck;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.UserProperties;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.event.LegacyEvent;
import io.selvedex.sdk.storage.MigrationManager;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.network.ApiRequest;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.repository.ConfigStore;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.task.FirstOpenTask;
import io.selvedex.sdk.task.StartupTask;
import io.selvedex.sdk.tracking.DeferredDeeplinkCallback;
import io.selvedex.sdk.tracking.DeferredDeeplinkTask;
import io.selvedex.sdk.tracking.LifecycleTracker;
import io.selvedex.sdk.tracking.PeriodicTimer;
import io.selvedex.sdk.tracking.Session;
import io.selvedex.sdk.tracking.SessionContext;
import io.selvedex.sdk.tracking.TimerTaskRunner;
import io.selvedex.sdk.utils.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the running-state context behind the SDK's public calls and as the observer that
 * turns published events into service.logEvent calls.
 */
public class SessionController implements AbxContext, IObserver {

    /**
     * Holds the shared components (session, lifecycle tracker, periodic timer, context, database)
     * that every lifecycle handler reads through ValueChain.
     */
    public SdkComponents core;
    /**
     * Receives each delegated call and every event logged by update, logEvent and
     * saveUserProperty.
     */
    public ConfigStore service;

    /**
     * Observer lists are first cleared of every SessionController and only then given this one, so
     * each list ends up holding just this controller of its class. The first-open check and
     * StartupTask run after registration.
     */
    public SessionController(SdkComponents core, ConfigStore service) {
        this.core = core;
        this.service = service;

        // A restart makes a new controller; the one before it stops observing, so that no event
        // is logged twice.
        ValueChain.of(core::getSession).ifPresent(session -> session.observers.removeIf(SessionController.class::isInstance));
        ValueChain.of(core::getLifecycleTracker).ifPresent(tracker -> tracker.observers.removeIf(SessionController.class::isInstance));
        ValueChain.of(core::getPeriodicTimer).ifPresent(timer -> timer.observers.removeIf(SessionController.class::isInstance));

        // Adding after the removal above keeps this instance in the list, because removeIf has
        // already run.
        ValueChain.of(core::getSession).ifPresent(session -> session.observers.add(SessionController.this));

        ValueChain.of(core::getLifecycleTracker).ifPresent(tracker -> tracker.observers.add(SessionController.this));

        ValueChain.of(core::getPeriodicTimer).ifPresent(timer -> timer.observers.add(SessionController.this));

        ValueChain.of(core::getContext).ifPresent(context -> {
            // FirstOpenTask runs only when DeeplinkUtils reports it should for this context. The
            // same check runs again on every pause through onAppStartCheck.
            if (DeeplinkUtils.shouldRunFirstOpenTask(context)) {
                new FirstOpenTask(service).execute();
            }
        });

        // Unlike FirstOpenTask, StartupTask runs on every construction without a condition.
        new StartupTask(service).execute();
    }

    /**
     * Launch classification runs before the timer starts, so the open event is queued before any
     * periodic tick can fire.
     */
    @Override
    public void onResume(Activity activity) {
        ValueChain.of(core::getSession).ifPresent(session -> handleActivityLaunch(activity, session));
        ValueChain.of(core::getPeriodicTimer).ifPresent(SessionController::startPeriodicTimer);
    }

    /**
     * Shared by onPause to repeat the constructor's conditional FirstOpenTask on every pause.
     */
    private void onAppStartCheck(Context context) {
        if (DeeplinkUtils.shouldRunFirstOpenTask(context)) {
            new FirstOpenTask(service).execute();
        }
    }

    /**
     * Creates and schedules a timer only when none is held, or the weak reference has been
     * cleared. Repeated resumes therefore do not stack timers while the current one is still
     * referenced.
     */
    public static void startPeriodicTimer(PeriodicTimer periodicTimer) {
        if (periodicTimer.timerRef == null || periodicTimer.timerRef.get() == null) {
            periodicTimer.timerRef = new WeakReference<>(new Timer());
            // The plain timer field keeps a strong reference to the Timer, alongside the weak
            // timerRef that the guard above checks.
            periodicTimer.timer = periodicTimer.timerRef.get();

            // 60초 주기로 TimerTaskRunner 실행
            synchronized (periodicTimer.timer) {
                // The task is created under the timer's lock and stored in both the weak taskRef
                // and the plain task field.
                periodicTimer.taskRef = new WeakReference<>(new TimerTaskRunner(periodicTimer));
                periodicTimer.task = periodicTimer.taskRef.get();
                if (periodicTimer.timer != null) {
                    try {
                        // The first run comes 60000 ms after scheduling, and later runs follow
                        // every 60000 ms. Timer.schedule throws IllegalStateException for a
                        // cancelled timer or an already-scheduled task; that case lands in the
                        // catch.
                        periodicTimer.timer.schedule(periodicTimer.task, 60000L, 60000L);
                    } catch (Exception e) {
                        AbxLog.w(e, true);
                        // A failed schedule is logged and the timer is stopped instead of being
                        // left half set up.
                        periodicTimer.stop();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        ValueChain.of(core::getSession)
                .ifPresent(Session::refresh);
        // On pause the session is refreshed before the first-open check, and the registry is
        // persisted last, after service.resetFrequencyCap().
        ValueChain.of(core::getContext).ifPresent(SessionController.this::onAppStartCheck);
        service.resetFrequencyCap();
        ValueChain.of(core::getDatabase).ifPresent(DataRegistry::commit);
    }

    @Override
    public void deleteAllInAppMessageDBContents() {
        service.clearInAppMessageData();
    }


    /**
     * Every object published by the session, tracker or timer must be an Event; anything else
     * throws ClassCastException from this cast.
     */
    @Override
    public void update(Object data) {
        Event event = (Event) data;
        service.logEvent(event);
    }


    @Override
    public void deeplinkWithIntent(Intent intent) {
        try {
            // The cast assumes core is a ComponentRegistry; a failed cast or provider lookup is
            // caught and logged below rather than thrown to the caller.
            LifecycleTracker tracker = ((ComponentRegistry) core).lifecycleProvider.get();

            // The tracker tracks the intent's deeplink and marks it handled, so the launch tracking
            // on resume skips it when it is the activity's own intent.
            tracker.deliverDeeplinkIntent(intent);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }


    /**
     * When the activity was launched by a deeplink and the session is not stopped, nothing is
     * delivered here. handleActivityLaunch runs the same isDeeplinkLaunch check on resume. In
     * every other case the tracker receives the activity.
     */
    @Override
    public void deeplink(Activity activity) {
        try {
            Session session = ((ComponentRegistry) core).sessionProvider.get();
            LifecycleTracker tracker = ((ComponentRegistry) core).lifecycleProvider.get();
            // The empty branch is the deliberate no-op for the case described above; only the else
            // branch calls the tracker.
            if (DeeplinkUtils.isDeeplinkLaunch(activity, session.dataRegistry) && !session.state.stopped.get()) {
            } else {
                tracker.deliverDeeplink(activity);
            }
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }


    /**
     * Decides which open event a resumed activity produces. A push intent is always rebroadcast
     * first. A pending session only starts a new session, and a stopped session tracks nothing.
     * Otherwise the previous session is closed and the launch is classified as first open (after
     * any V1 migration) or as deeplink, push or basic open.
     */
    public static void handleActivityLaunch(Activity activity, Session session) {
        boolean isPushIntent = session.isPushIntent(activity);
        if (isPushIntent) {
            Intent intent = activity.getIntent();
            String action = intent.getAction();
            // Retargets the activity's own intent as an explicit broadcast to AbxPushReceiver,
            // keeping its action and extras. The same intent object is the one the push-open
            // branch later reads and strips.
            intent.setClass(activity.getApplicationContext(), AbxPushReceiver.class);
            intent.setAction(action);
            activity.sendBroadcast(intent);

            AbxLog.i("broadcast to AbxPushReceiver", true);
        }

        if (session.pendingSession != null) {
            // With a pending session, no end_session or open event is produced on this resume.
            session.startNewSession();
        } else if (!session.state.stopped.get()) {
            // A session id exists and differs from the last one, so the previous session is closed
            // with an end_session event whose duration is sessionEndTime - sessionStartTime, e.g.
            // 1000 and 61000 give 60000.
            if (!CommonUtils.isNullOrEmpty(session.currentSessionId) && !session.currentSessionId.equals(session.lastSessionId)) {
                Event event = new Event("abx", "end_session", null, 0L, session.sessionEndTime - session.sessionStartTime);
                session.addEvent(event);
            }

            // A launch counts as first open while no last first-open id has been stored in the
            // session's registry.
            boolean isFirstOpen = session.sessionContext.dataRegistry.getString(PreferenceKey.STRING_LAST_FIRSTOPEN_ID, null) == null;

            if (isFirstOpen) {
                MigrationManager migrationManager = session.migrationManager;
                // Migration runs only while V1 tables exist; they are deleted at the end, so this
                // block runs once per install.
                if (migrationManager.legacyStorage.hasLegacyTables()) {
                    // Value migration is guarded by BOOLEAN_IS_MIGRATED, while the event merge
                    // after this block runs whenever the legacy tables are still present.
                    if (!migrationManager.dataRegistry.getBoolean(PreferenceKey.BOOLEAN_IS_MIGRATED, false)) {
                        AbxLog.d("Migration V1 to V2 is available. Start migrating!", true);

                        // V1 저장소에서 값 가져오기
                        String adId = migrationManager.legacyStorage.get("abx_generated_device_id");
                        String uuid = migrationManager.legacyStorage.get("uuid");
                        String lastFirstOpenId = migrationManager.legacyStorage.get("last_firstopen_id");
                        String lastDeeplinkId = migrationManager.legacyStorage.get("last_deeplink_id");
                        String lastOpenId = migrationManager.legacyStorage.get("last_open_id");
                        String dailyFirstOpenPrevDate = migrationManager.legacyStorage.get("daily_first_open_prev_date");
                        String registrationId = migrationManager.legacyStorage.get("registration_id");
                        // Boolean.parseBoolean yields false for null and for any text other than
                        // "true" (ignoring case), so a missing V1 flag migrates as false.
                        boolean isPushEnable = Boolean.parseBoolean(migrationManager.legacyStorage.get("push_enable"));
                        boolean isPushEnableOs = Boolean.parseBoolean(migrationManager.legacyStorage.get("push_enable_os"));
                        String appUserProfileJson = migrationManager.legacyStorage.get("abx:userProfile");

                        migrationManager.dataRegistry.getString(PreferenceKey.STRING_UUID, null);

                        // Current V2 values are read first so that each V1 value below fills a key
                        // only when V2 has no value for it yet.
                        String currentLastFirstOpenId = migrationManager.dataRegistry.getString(PreferenceKey.STRING_LAST_FIRSTOPEN_ID, null);
                        String currentLastDeeplinkId = migrationManager.dataRegistry.getString(PreferenceKey.STRING_LAST_DEEPLINK_ID, null);
                        String currentLastOpenId = migrationManager.dataRegistry.getString(PreferenceKey.STRING_LAST_OPEN_ID, null);
                        String currentDailyFirstOpenPrevDate = migrationManager.dataRegistry.getString(PreferenceKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null);
                        String currentRegistrationId = migrationManager.dataRegistry.getString(PreferenceKey.STRING_REGISTRATION_ID, null);
                        Boolean currentPushEnable = migrationManager.dataRegistry.getNullableBoolean(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE);
                        Boolean currentPushEnableOs = migrationManager.dataRegistry.getNullableBoolean(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE_OS);

                        // 각각의 정보가 새롭게 생성되기 전에 v1의 값들을 마이그레이션 한다.
                        // DeviceData 관련(abx_generated_device_id, uuid)
                        if (!CommonUtils.isNullOrEmpty(adId)) {
                            migrationManager.dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_ADID, adId, 5, MigrationManager.class.getName(), true));
                            AbxLog.d("Migrated adId = " + adId, true);
                        }
                        migrationManager.dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_UUID, uuid, 5, MigrationManager.class.getName(), true));
                        AbxLog.d("Migrated uuid = " + uuid, true);

                        // last_firstopen_id, last_deeplink_id, last_open_id, daily_first_open_prev_date, registrationId
                        if (currentLastFirstOpenId == null) {
                            migrationManager.dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_LAST_FIRSTOPEN_ID, lastFirstOpenId, 5, MigrationManager.class.getName(), true));
                            AbxLog.d("Migrated last_firstopen_id = " + lastFirstOpenId, true);
                        }
                        if (currentLastDeeplinkId == null) {
                            migrationManager.dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_LAST_DEEPLINK_ID, lastDeeplinkId, 5, MigrationManager.class.getName(), true));
                            AbxLog.d("Migrated last_deeplink_id = " + lastDeeplinkId, true);
                        }
                        if (currentLastOpenId == null) {
                            migrationManager.dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_LAST_OPEN_ID, lastOpenId, 5, MigrationManager.class.getName(), true));
                            AbxLog.d("Migrated last_open_id = " + lastOpenId, true);
                        }
                        if (currentDailyFirstOpenPrevDate == null) {
                            migrationManager.dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, dailyFirstOpenPrevDate, 5, MigrationManager.class.getName(), true));
                            AbxLog.d("Migrated daily_first_open_prev_date = " + dailyFirstOpenPrevDate, true);
                        }
                        if (currentRegistrationId == null) {
                            migrationManager.dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_REGISTRATION_ID, registrationId, 5, MigrationManager.class.getName(), true));
                            AbxLog.d("Migrated registration_id = " + registrationId, true);
                        }

                        // isPushEnable, isPushEnableOs
                        if (currentPushEnable == null) {
                            migrationManager.dataRegistry.put(new PreferenceEntry(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE, isPushEnable, 5, MigrationManager.class.getName(), true));
                            AbxLog.d("Migrated is_push_enable = " + isPushEnable, true);
                        }
                        if (currentPushEnableOs == null) {
                            migrationManager.dataRegistry.put(new PreferenceEntry(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE_OS, isPushEnableOs, 5, MigrationManager.class.getName(), true));
                            AbxLog.d("Migrated is_push_enable_os = " + isPushEnableOs, true);
                        }

                        // App User Profile
                        if (appUserProfileJson != null && !appUserProfileJson.equals("")) {
                            try {
                                UserProperties current = migrationManager.userPropertyStore.getSnapshot();

                                JSONObject jsonObject = new JSONObject(appUserProfileJson);

                                // With no V2 properties, the V1 profile and its snapshot id are
                                // adopted as a whole. With existing properties, the merge below
                                // happens only when the user ids match.
                                if (current.properties.isEmpty()) {
                                    // AppUserProfile이 empty 라면 기존 AppUserProfile을 업데이트한다.
                                    migrationManager.addUserProperties(jsonObject);

                                    String userSnapshotID = migrationManager.legacyStorage.get("user_snapshot_id");

                                    // 마이그레이션 데이터 저장
                                    migrationManager.dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_USER_SNAPSHOT_ID, userSnapshotID, 5, MigrationManager.class.getName(), true));
                                } else {
                                    // 기존 유저가 갱신된 경우에는 User Property를 Merge 한다.
                                    String existedUserId = null;
                                    if (current.properties.containsKey("user_id")) {
                                        existedUserId = (String) current.properties.get("user_id");
                                    }

                                    if (existedUserId != null) {
                                        // Stored ids may carry a "string:" prefix, so "string:u1"
                                        // in V2 matches "u1" in the V1 JSON. A different or
                                        // missing id leaves the V1 profile unmerged.
                                        existedUserId = existedUserId.replace("string:", "");
                                    }

                                    String newUserId = null;
                                    if (jsonObject.has("user_id")) {
                                        newUserId = jsonObject.getString("user_id");
                                    }

                                    if (existedUserId != null && existedUserId.equals(newUserId)) {
                                        // 기존 유저가 업데이트 된 상황이다. Merge를 한다.
                                        migrationManager.addNewUserProperties(jsonObject);
                                    }
                                }
                            } catch (JSONException je) {
                                // A malformed V1 profile is only logged; the migrated flag below
                                // is still set, so the profile is not retried.
                                AbxLog.e(je, true);
                            }


                            UserProperties current = migrationManager.userPropertyStore.getSnapshot();

                            try {
                                AbxLog.d("UserProperties after migration = " + current.getJson().toString(4), true);
                            } catch (JSONException je) {
                                AbxLog.e(je, true);
                            }

                        }

                        // Migration 되었다는 flag 설정
                        migrationManager.dataRegistry.put(new PreferenceEntry(PreferenceKey.BOOLEAN_IS_MIGRATED, true, 5, MigrationManager.class.getName(), true));
                    }
                    AbxLog.d("V1 event migration is available. Start migrating!", true);
                    // The legacy events are placed ahead of the current V2 queue. For example, V2
                    // events [a, b] and legacy entry L give [L, a, b].
                    LegacyEvent ev = migrationManager.legacyStorage.loadEvents();
                    EventQueue eventQueue = migrationManager.eventQueue;
                    if (ev != null) {
                        try {
                            ConcurrentLinkedQueue<LegacyEvent> newQueue = new ConcurrentLinkedQueue<>();
                            // The existing queue is copied first, so draining it into the new
                            // queue leaves eventQueue.queue intact until rebuild replaces it.
                            Queue<LegacyEvent> legacyQueue = new ConcurrentLinkedQueue(eventQueue.queue);

                            newQueue.offer(ev);

                            while (!legacyQueue.isEmpty()) {
                                LegacyEvent tmp = legacyQueue.poll();
                                if (tmp != null) {
                                    newQueue.offer(tmp);
                                }
                            }

                            // The queue is replaced only after the whole merge succeeds; an
                            // exception keeps the previous queue and is logged.
                            eventQueue.queue = eventQueue.rebuild(newQueue);

                            AbxLog.d("Merging v1 events and v2 events is finished. EventQueue Size : " + eventQueue.queue.size(), true);
                        } catch (Exception e) {
                            AbxLog.e(e, true);
                        }
                    }
                    // The queue and the registry are persisted before the V1 tables are deleted,
                    // so the migrated data is already stored when its source goes away.
                    migrationManager.eventQueue.save();
                    migrationManager.dataRegistry.commit();
                    migrationManager.legacyStorage.deleteLegacyTables();

                    // 마이그레이션한 경우 basic_open 으로 처리
                    isFirstOpen = false;
                }

                if (isFirstOpen) {
                    startFirstOpen(activity, session);
                } else {
                    // Reached both for a migrated install and for any launch that has already
                    // recorded a first open on this branch.
                    startBasicOpen(session);
                }
            } else {
                // Filled only by the push branch below from the payload's step id, and empty
                // otherwise.
                String stepId = "";

                // Three outcomes: a null URI or a filtered parameter set falls back to basic_open,
                // and any other URI tracks deeplink_open with its parsed parameters.
                if (DeeplinkUtils.isDeeplinkLaunch(activity, session.dataRegistry)) {
                    //딥링크로 앱이 동작한 경우
                    Uri uri = DeeplinkUtils.getDeeplinkUri(activity);
                    if (uri == null) {
                        AbxLog.d("deeplink uri is null", true);

                        session.trackEvent("basic_open", null);
                    } else {
                        String uriString = uri.toString();
                        Map<String, Object> attrs = DeeplinkUtils.parseDeeplinkParams(uriString);

                        if (session.deeplinkFilter.shouldIgnore(attrs)) {
                            session.trackEvent("basic_open", null);
                        } else {
                            session.trackEvent("deeplink_open", attrs);

                            // The same URI string is then passed to the shared DeeplinkTracker and
                            // handled by processDeeplink with the stored app key.
                            DeeplinkTracker tracker = DeeplinkTracker.Holder.INSTANCE;
                            tracker.track(uriString);

                            DeeplinkUtils.processDeeplink(activity, session.dataRegistry.getString(PreferenceKey.STRING_APPKEY, null));
                        }
                    }
                } else if (isPushIntent) {
                    Intent intent = activity.getIntent();

                    // Stays empty when the intent, its extras or the payload is missing, or when
                    // the payload is invalid JSON, yet push_open is still tracked in each of those
                    // cases.
                    Map<String, Object> attrs = new HashMap<>();

                    if (intent == null) {
                        AbxLog.i("intent is null", true);
                    } else if (intent.getExtras() == null) {
                        AbxLog.i("intent extras is null", true);
                    } else {
                        String remoteData = intent.getExtras().getString("abx:gf:fcm");
                        if (CommonUtils.isNullOrEmpty(remoteData)) {
                            AbxLog.i("PUSH_REMOTE_DATA is null or empty", true);
                        } else {
                            // Defaults for absent keys. A payload with only campaign id "c1"
                            // yields campaign_id "c1", step_id "", campaign_revision_no -1 and
                            // cycle_time "".
                            String campaignId = "";
                            int campaignRevisionNo = -1;
                            String cycleTime = "";

                            try {
                                JSONObject jsonObject = new JSONObject(remoteData);
                                if (jsonObject.has("abx:gf:campaign_id")) {
                                    campaignId = jsonObject.getString("abx:gf:campaign_id");
                                }
                                if (jsonObject.has("abx:gf:cycle_time")) {
                                    cycleTime = jsonObject.getString("abx:gf:cycle_time");
                                }
                                if (jsonObject.has("abx:gf:step_id")) {
                                    stepId = jsonObject.getString("abx:gf:step_id");
                                }
                                if (jsonObject.has("abx:gf:campaign_revision_no")) {
                                    campaignRevisionNo = jsonObject.getInt("abx:gf:campaign_revision_no");
                                }

                                JSONObject pushAttrs = new JSONObject();

                                pushAttrs
                                        .put("abx:gf:campaign_id", campaignId)
                                        .put("abx:gf:step_id", stepId)
                                        .put("abx:gf:campaign_revision_no", campaignRevisionNo)
                                        .put("abx:gf:cycle_time", cycleTime);

                                // Reached only when parsing succeeds, so a JSONException leaves
                                // attrs as the empty map.
                                attrs = CommonUtils.getMapFromJSONObject(pushAttrs);
                            } catch (JSONException je) {
                                AbxLog.e(je, true);
                            }
                        }
                    }

                    session.trackEvent("push_open", attrs);

                    // push 데이터를 intent 에서 제거
                    intent = activity.getIntent();
                    intent.removeExtra("abx:gf:fcm");
                    intent.setAction(Intent.ACTION_MAIN);
                    activity.setIntent(intent);
                } else {
                    session.trackEvent("basic_open", null);
                }
            }
        }
    }

    /**
     * Builds the first_open attributes, tracks first_open, then starts a deferred-deeplink request
     * and handles any deeplink on the activity. The referrer lookup waits on a latch, so this call
     * does not return before the referrer listener counts down.
     */
    private static void startFirstOpen(Activity activity, Session session) {
        SessionContext sessionContext = session.sessionContext;
        HashMap<String, Object> attributes = new HashMap<>();

        try {
            SdkComponents components = sessionContext.components;
            ReferrerInfo referrerInfo = new ReferrerInfo(sessionContext.context, components);
            try {
                InstallReferrerClient client = InstallReferrerClient.newBuilder(((ComponentRegistry) components).context)
                        .build();
                CountDownLatch latch = new CountDownLatch(1);
                client.startConnection(new InstallReferrerListener(referrerInfo, client, latch));
                // Blocks this thread until InstallReferrerListener counts the latch down. The
                // referrer fields are read from referrerInfo only after this wait.
                latch.await();
            } catch (Exception e) {
                // When connecting fails, the attributes below use whatever values referrerInfo
                // holds without a referrer response.
                AbxLog.e(e, true);
            }
            attributes.put("abx:market_install_btn_clicked", referrerInfo.marketInstallBtnClicked);
            attributes.put("abx:app_install_start", referrerInfo.appInstallStart);
            try {
                // Converts the install time from milliseconds to whole seconds; for example,
                // 1234567000 ms becomes 1234567. An unknown package records 0.
                attributes.put("abx:app_install_completed",
                        (int) (sessionContext.context.getPackageManager().getPackageInfo(sessionContext.context.getPackageName(), 0).firstInstallTime
                        / 1000L));
            } catch (PackageManager.NameNotFoundException e) {
                attributes.put("abx:app_install_completed", 0);
            }
            attributes.put("abx:referrer", referrerInfo.referrer);
            // Records the current time in whole seconds as the first-open time.
            attributes.put("abx:app_first_open", (int) (System.currentTimeMillis() / 1000L));
            attributes.put("abx:click_adkey", referrerInfo.clickAdKey);
        } catch (Exception e) {
            // An unexpected failure leaves attributes partly filled, but first_open is still
            // tracked below with them.
            AbxLog.e(e, false);
        }

        //firstopen
        AbxLog.d("FirstOpen start", true);

        session.trackEvent("first_open", attributes);
        AbxLog.d("FirstOpen finished successfully", true);

        //deferred deeplink
        DataRegistry registry = sessionContext.dataRegistry;
        String adId = registry.getString(PreferenceKey.STRING_ADID, null);
        AbxLog.d("getDeferredDeeplink start ::: ", true);
        // The deferred deeplink is requested only when an advertising id is stored. The request
        // runs on its own thread, and its response goes to DeferredDeeplinkCallback.
        if (adId != null) {
            ApiConnection connection = new ApiConnection<>(new DeferredDeeplinkCallback(sessionContext), null);
            String currentAdId = registry.getString(PreferenceKey.STRING_ADID, null);
            String appKey = registry.getString(PreferenceKey.STRING_APPKEY, null);
            DeeplinkQuery query = new DeeplinkQuery("and", currentAdId, appKey);
            ApiRequest request = ((ComponentRegistry) sessionContext.components).getApiConnection().getDeferredDeeplink(query);
            new Thread(new DeferredDeeplinkTask(sessionContext, connection, request)).start();
        } else {
            AbxLog.w("AdvertisingId null, so cannot get DeferredDeeplink data", true);
        }
        // Runs whether or not the deferred request started, so a deeplink carried by the launching
        // activity is still handled.
        DeeplinkUtils.processDeeplink(activity, session.dataRegistry.getString(PreferenceKey.STRING_APPKEY, null));
    }

    private static void startBasicOpen(Session session) {
        //basic open
        session.trackEvent("basic_open", null);
    }


    @Override
    public void clearAllActionHistoryInLocalDB() {
        service.clearActionHistory();
    }

    @Override
    public Result<Empty> deleteUserDataAndStopSDK(String userId) {
        AbxLog.d("Delete user data api called!", true);

        return service.deleteUserData(userId);
    }


    /**
     * This controller never initializes. The call only logs a warning and returns an error Result
     * carrying the same message.
     */
    @Override
    public Result<String> initialize(Context ctx, String appKey, String userId) {
        AbxLog.w(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "Active", "initialize"), true);

        return io.selvedex.sdk.domain.model.Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "Active", "initialize"));
    }


    @Override
    public Result<Empty> restartSDK(String appKey) {
        AbxLog.d("Restart SDK api called!", true);

        return service.restartSdk(appKey);
    }

    /**
     * The user_property_changed event is logged only when the service reports the check as
     * enabled.
     */
    @Override
    public void saveUserProperty(EventCheck eventCheck) {
        if (service.isEventEnabled(eventCheck)) {
            Event event = new Event("abx", "user_property_changed", null, 0L, 0L);
            service.logEvent(event);
        }
    }

    @Override
    public void insertPushData(String value) {
        service.savePushNotification(value);
    }

    /**
     * Returns the same enabled check as saveUserProperty without logging any event.
     */
    @Override
    public Boolean saveUserPropertyWithoutEvent(EventCheck eventCheck) {
        return service.isEventEnabled(eventCheck);
    }

    @Override
    public void flushAllEvents(Completion<Result<Empty>> callback) {
        service.flushEventBuffer(callback);
    }


    @Override
    public void logEvent(Event event) {
        service.logEvent(event);
    }

    /**
     * The whole list goes to the service in a single call, along with its category.
     */
    @Override
    public void logSameEventWithPaging(String category, List<JSONObject> eventList) {
        service.logEventWithProperties(category, eventList);
    }

    @Override
    public void fetchInAppMessage(Completion<Result<Empty>> callback) {
        service.inAppMessageApiConnection(callback);
    }

    /**
     * The only effect here is service.notifySdkStateChanged; no property store is touched
     * directly.
     */
    @Override
    public void clearUserProperty() {
        service.notifySdkStateChanged();
    }

    @Override
    public void fetchActionHistoryFromServer(@Nullable String appKey, ActionHistoryIdType historyIdType, List<String> clientJwtList, Completion<Result<List<ActionHistory>>> callback) {
        service.getActionHistory(appKey, historyIdType, clientJwtList, callback);
    }

    @Override
    public void getActionHistory(int page, int pageSize, List<String> historyIdList, Completion<Result<List<ActionHistory>>> callback) {
        service.getLocalActionHistory(page, pageSize, historyIdList, callback);
    }

    @Override
    public void getAllActionHistory(List<String> jwtList, Completion<Result<List<ActionHistory>>> callback) {
        service.getActionHistoryByIds(jwtList, callback);
    }

    @Override
    public void deleteActionHistory(@Nullable String authorization, String actionId, long timestamp, Completion<Result<Empty>> callback) {
        service.deleteActionHistory(authorization, actionId, timestamp, callback);
    }

    @Override
    public void deleteAllActionHistory(@Nullable String appKey, @Nullable ActionHistoryIdType historyIdType, Completion<Result<Empty>> callback) {
        service.deleteAllActionHistory(appKey, historyIdType, callback);
    }

    @Override
    public void openInAppMessage(String fcmToken, Completion<Result<Empty>> callback) {
        service.openInAppMessage(fcmToken, callback);
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> callback) {
        service.clearSyncedActionHistoryInLocalDB(callback);
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> callback) {
        service.getInAppMessages(callback);
    }

    @Override
    public void getUserId(Completion<Result<String>> callback) {
        service.getUserId(callback);
    }

    @Override
    public void afterCommand() {
        // Runs after each command and asks the service to flush its pending session.
        service.flushPendingSession();
    }

    /**
     * Only puts the entry into the registry; the commit happens elsewhere, such as in onPause.
     */
    @Override
    public void putDataRegistry(PreferenceEntry entry) {
        ValueChain.of(core::getDatabase).ifPresent(registry -> registry.put(entry));
    }
}
