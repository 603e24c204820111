package io.selvedex.sdk.core;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.AbxFacade;

/**
 * Wires the SDK's components through LazyProvider factories. Nothing here works until
 * registerProviders has run, because every provider field is null before that.
 */
public class ComponentRegistry implements SdkComponents {

    /**
     * Field names do not follow the types they hold, so go by the type argument when wiring.
     */
    public LazyProvider<io.selvedex.sdk.l.DataRegistry> databaseProvider;
    public LazyProvider<SessionState> userPropertyProvider;
    public LazyProvider<io.selvedex.sdk.event.EventBuffer> analyticsProvider;
    public LazyProvider<io.selvedex.sdk.device.DeviceInfo> deviceInfoProvider;
    public LazyProvider<io.selvedex.sdk.device.UserSettings> userSettingsProvider;
    public LazyProvider<LifecycleHandler> userStateProvider;
    public LazyProvider<io.selvedex.sdk.push.NotificationData> settingsProvider;
    public LazyProvider<io.selvedex.sdk.push.PushStorage> preferencesProvider;
    public LazyProvider<io.selvedex.sdk.event.EventFilter> sessionProvider;
    public LazyProvider<io.selvedex.sdk.repository.ConfigStore> remoteProvider;
    public LazyProvider<io.selvedex.sdk.device.DeviceDataSource> dataProvider;
    public LazyProvider<io.selvedex.sdk.localstore.LocalStore> preferenceProvider;
    public LazyProvider<io.selvedex.sdk.tracking.SessionContext> sessionContextProvider;
    public LazyProvider<io.selvedex.sdk.tracking.PeriodicTimer> periodicTimerProvider;
    public LazyProvider<io.selvedex.sdk.tracking.Session> eventServiceProvider;
    public LazyProvider<io.selvedex.sdk.storage.MigrationManager> migrationProvider;
    public LazyProvider<io.selvedex.sdk.storage.LegacyDataSource> legacyDataProvider;
    public LazyProvider<CommandProcessor> commandProvider;
    public LazyProvider<io.selvedex.sdk.tracking.LifecycleTracker> lifecycleProvider;
    public LazyProvider<EventQueue> deviceProvider;
    public LazyProvider<EventTransport> userSessionProvider;
    public LazyProvider<EventRule> timerProvider;
    public LazyProvider<EventSubscriber> logProvider;

    public io.selvedex.sdk.configuration.SdkConfiguration configuration;
    public Context context;
    public io.selvedex.sdk.session.AbxContext cacheStore;
    public AbxFacade facade;

    private SessionState createSessionManager() {
        return new SessionState(preferenceProvider.get(), getUserState(), getDatabase());
    }

    private CommandProcessor createCommandHandler() {
        return new CommandProcessor(getDatabase());
    }

    private io.selvedex.sdk.tracking.Session createEventService() {
        return new io.selvedex.sdk.tracking.Session(getDatabase(), sessionContextProvider.get(), getRemoteConfig(), commandProvider.get(), migrationProvider.get(), getSessionRecorder());
    }

    private io.selvedex.sdk.tracking.LifecycleTracker createEventRecorder() {
        return new io.selvedex.sdk.tracking.LifecycleTracker(getDatabase(), commandProvider.get());
    }

    private io.selvedex.sdk.localstore.LocalStore createPreferences() {
        return new io.selvedex.sdk.localstore.AndroidLocalStore(context);
    }

    /**
     * This has the deepest dependency chain. Keep the graph acyclic, because a dependency leading
     * back here would make the factories recurse into each other.
     */
    private io.selvedex.sdk.storage.MigrationManager createUserRecorder() {
        return new io.selvedex.sdk.storage.MigrationManager(getDatabase(), userPropertyProvider.get(), legacyDataProvider.get(), deviceProvider.get(), getSessionRecorderProvider());
    }

    private EventQueue createDeviceInfo() {
        return new EventQueue(userSessionProvider.get(), getDatabase());
    }

    private EventSubscriber createNetworkClient() {
        return new EventSubscriber(deviceProvider.get(), new io.selvedex.sdk.device.DeviceStateReader());
    }

    /**
     * Nearly every other factory depends on this one, so it must never call getDatabase or any
     * factory that does.
     */
    private io.selvedex.sdk.l.DataRegistry createDatabase() {
        return new io.selvedex.sdk.l.DataRegistry(preferenceProvider.get(), getUserState());
    }

    private io.selvedex.sdk.repository.ConfigStore createRemoteConfig() {
        return new io.selvedex.sdk.l.RepositoryImpl(this);
    }

    private io.selvedex.sdk.device.DeviceInfo createUserSession() {
        return new io.selvedex.sdk.device.DeviceInfo(getDatabase(), context, dataProvider.get());
    }

    private io.selvedex.sdk.device.UserSettings createUserSettings() {
        return new io.selvedex.sdk.device.UserSettings(getDatabase(), context);
    }

    private EventTransport createUserState() {
        return new EventSender(getDatabase(), context, getUserSession(), this);
    }

    private io.selvedex.sdk.tracking.SessionContext createCommandQueue() {
        return new io.selvedex.sdk.tracking.SessionContext(getDatabase(), context, this);
    }

    private io.selvedex.sdk.tracking.PeriodicTimer createLogger() {
        return new io.selvedex.sdk.tracking.PeriodicTimer(getDatabase(), getRemoteConfig(), getSessionRecorder());
    }

    private io.selvedex.sdk.storage.LegacyDataSource createTimer() {
        return new io.selvedex.sdk.storage.LegacyDatabase(context);
    }

    private EventRule createAnalytics() {
        return new EventRule(getDatabase());
    }

    private io.selvedex.sdk.push.PushStorage createSharedInstance() {
        Context context = this.context;
        io.selvedex.sdk.push.DefaultPushStorage sharedInstance;
        // Process-wide instance, created once on the application context
        synchronized (io.selvedex.sdk.push.DefaultPushStorage.class) {
            // The first registry to get here fixes the instance, and contexts from later
            // registries are ignored.
            if (io.selvedex.sdk.push.DefaultPushStorage.instance == null) {
                // The application context keeps the process-wide instance from holding on to an
                // Activity.
                io.selvedex.sdk.push.DefaultPushStorage.instance = new io.selvedex.sdk.push.DefaultPushStorage(context.getApplicationContext(), "default_instance");
            }
            sharedInstance = io.selvedex.sdk.push.DefaultPushStorage.instance;
        }
        return sharedInstance;
    }

    private io.selvedex.sdk.push.NotificationData createSettings() {
        return new io.selvedex.sdk.push.NotificationData(facade, preferencesProvider.get());
    }

    private io.selvedex.sdk.event.EventFilter createSessionRecorder() {
        return new io.selvedex.sdk.event.EventFilter(getDatabase(), this);
    }

    public void initialize(Context context, AbxFacade facade, io.selvedex.sdk.configuration.SdkConfiguration configuration) {

        // These fields are set before registerProviders so that factories reading context, facade
        // or configuration find them assigned.
        this.facade = facade;
        this.configuration = configuration;
        this.context = context;

        registerProviders(context);
    }

    public void registerProviders(Context context) {
        // The factories read other providers through fields when they run, not when they are
        // registered here.
        userStateProvider = new LazyProvider<>(() -> new DefaultLifecycleHandler());

        analyticsProvider = new LazyProvider<>(() -> new io.selvedex.sdk.event.EventBuffer());
        preferenceProvider = new LazyProvider<>(this::createPreferences);
        databaseProvider = new LazyProvider<>(this::createDatabase);
        remoteProvider = new LazyProvider<>(this::createRemoteConfig);
        // This lambda captures the argument, not this.context, and the two differ if
        // registerProviders is called with another context.
        dataProvider = new LazyProvider<>(() -> new io.selvedex.sdk.device.AndroidDeviceDataSource(context));
        deviceInfoProvider = new LazyProvider<>(this::createUserSession);
        userSettingsProvider = new LazyProvider<>(this::createUserSettings);
        userSessionProvider = new LazyProvider<>(this::createUserState);
        sessionContextProvider = new LazyProvider<>(this::createCommandQueue);
        periodicTimerProvider = new LazyProvider<>(this::createLogger);
        legacyDataProvider = new LazyProvider<>(this::createTimer);
        timerProvider = new LazyProvider<>(this::createAnalytics);
        preferencesProvider = new LazyProvider<>(this::createSharedInstance);
        settingsProvider = new LazyProvider<>(this::createSettings);
        sessionProvider = new LazyProvider<>(this::createSessionRecorder);
        userPropertyProvider = new LazyProvider<>(this::createSessionManager);
        commandProvider = new LazyProvider<>(this::createCommandHandler);
        eventServiceProvider = new LazyProvider<>(this::createEventService);
        lifecycleProvider = new LazyProvider<>(this::createEventRecorder);
        migrationProvider = new LazyProvider<>(this::createUserRecorder);
        deviceProvider = new LazyProvider<>(this::createDeviceInfo);
        logProvider = new LazyProvider<>(this::createNetworkClient);
    }

    @Override
    public io.selvedex.sdk.tracking.Session getEventService() {
        return eventServiceProvider.get();
    }

    @Override
    public io.selvedex.sdk.tracking.PeriodicTimer getLogService() {
        return periodicTimerProvider.get();
    }

    @Override
    public EventSubscriber getNetworkClient() {
        return logProvider.get();
    }

    @Override
    public Context getContext() {
        // Null until initialize runs.
        return this.context;
    }

    @Override
    public io.selvedex.sdk.l.DataRegistry getDatabase() {
        return databaseProvider.get();
    }

    @Override
    public SessionState getUserPropertyManager() {
        return userPropertyProvider.get();
    }

    /**
     * Builds a new connection on every call instead of going through a provider. Any Exception,
     * including the NullPointerException thrown before registration, falls back to
     * EmptyApiConnection, which does nothing.
     */
    public io.selvedex.sdk.api.ApiRequest getApiConnection() {
        io.selvedex.sdk.api.ApiRequest apiConnection;

        try {
            apiConnection = new io.selvedex.sdk.api.ApiConnection(databaseProvider.get(), context);
        } catch (Exception e) {
            AbxLog.e("APIConnection 초기화에 실패하여, 빈 APIConnection을 사용합니다. (아무런 동작도 하지 않습니다.)", true);
            apiConnection = new io.selvedex.sdk.api.EmptyApiConnection();
        }

        return apiConnection;
    }

    public io.selvedex.sdk.event.EventBuffer getSessionRecorder() {
        return analyticsProvider.get();
    }

    public io.selvedex.sdk.device.DeviceInfo getUserSession() {
        return deviceInfoProvider.get();
    }

    public io.selvedex.sdk.device.UserSettings getUserSettings() {
        return userSettingsProvider.get();
    }

    /**
     * Does not throw on an Exception. If the provider is missing or its factory fails, a fresh
     * DefaultLifecycleHandler is returned and not kept, so separate calls may get different
     * handlers.
     */
    public LifecycleHandler getUserState() {
        LifecycleHandler userStateDelegater;
        try {
            userStateDelegater = userStateProvider.get();
        } catch (Exception ex) {
            userStateDelegater = new DefaultLifecycleHandler();
        }
        return userStateDelegater;
    }

    public io.selvedex.sdk.push.NotificationData getPreferencesStore() {
        return settingsProvider.get();
    }

    public io.selvedex.sdk.push.PushStorage getSharedInstance() {
        return preferencesProvider.get();
    }

    public io.selvedex.sdk.event.EventFilter getSessionRecorderProvider() {
        return sessionProvider.get();
    }

    public io.selvedex.sdk.repository.ConfigStore getRemoteConfig() {
        return remoteProvider.get();
    }

    public io.selvedex.sdk.configuration.SdkConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public io.selvedex.sdk.tracking.LifecycleTracker getCommandHandler() {
        return lifecycleProvider.get();
    }

    @Override
    public EventRule getTimer() {
        return timerProvider.get();
    }
}
