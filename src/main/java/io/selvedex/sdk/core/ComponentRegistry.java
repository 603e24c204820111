/*
 * Builds and hands out the SDK's shared components through a set of lazy providers. Each provider
 * is backed by a private factory method that pulls the component's own dependencies through the
 * registry's getters. initialize stores the context, facade and configuration and then registers
 * every provider, so it has to run before any getter; until then the provider fields are null.
 * Most components are built around the DataRegistry returned by getDatabase, and several factories
 * also receive the registry itself. A few getters add fallbacks: getApiConnection substitutes an
 * empty connection when construction throws, and getLifecycleHandler substitutes a default
 * handler.
 */
package io.selvedex.sdk.core;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.AbxFacade;

public class ComponentRegistry implements SdkComponents {

    /**
     * One provider per component. All of them are assigned in registerProviders, so each one is
     * null before initialize has run.
     */
    public LazyProvider<io.selvedex.sdk.l.DataRegistry> databaseProvider;
    public LazyProvider<SessionState> userPropertyProvider;
    public LazyProvider<io.selvedex.sdk.event.EventBuffer> eventBufferProvider;
    public LazyProvider<io.selvedex.sdk.device.DeviceInfo> deviceInfoProvider;
    public LazyProvider<io.selvedex.sdk.device.UserSettings> userSettingsProvider;
    public LazyProvider<LifecycleHandler> lifecycleHandlerProvider;
    public LazyProvider<io.selvedex.sdk.push.NotificationData> notificationDataProvider;
    public LazyProvider<io.selvedex.sdk.push.PushStorage> pushStorageProvider;
    public LazyProvider<io.selvedex.sdk.event.EventFilter> eventFilterProvider;
    public LazyProvider<io.selvedex.sdk.repository.ConfigStore> configStoreProvider;
    public LazyProvider<io.selvedex.sdk.device.DeviceDataSource> dataProvider;
    public LazyProvider<io.selvedex.sdk.localstore.LocalStore> preferenceProvider;
    public LazyProvider<io.selvedex.sdk.tracking.SessionContext> sessionContextProvider;
    public LazyProvider<io.selvedex.sdk.tracking.PeriodicTimer> periodicTimerProvider;
    public LazyProvider<io.selvedex.sdk.tracking.Session> sessionProvider;
    public LazyProvider<io.selvedex.sdk.storage.MigrationManager> migrationProvider;
    public LazyProvider<io.selvedex.sdk.storage.LegacyDataSource> legacyDataProvider;
    public LazyProvider<CommandProcessor> commandProvider;
    public LazyProvider<io.selvedex.sdk.tracking.LifecycleTracker> lifecycleProvider;
    public LazyProvider<EventQueue> eventQueueProvider;
    public LazyProvider<EventTransport> eventTransportProvider;
    public LazyProvider<EventRule> eventRuleProvider;
    public LazyProvider<EventSubscriber> eventSubscriberProvider;

    /**
     * Assigned by initialize. Factories read these fields when they run, so context and facade
     * must already be set by the time a component that needs them is requested.
     */
    public io.selvedex.sdk.configuration.SdkConfiguration configuration;
    public Context context;
    public io.selvedex.sdk.session.AbxContext abxContext;
    public AbxFacade facade;

    /**
     * Arguments are evaluated left to right. getDatabase itself asks the same preference and
     * lifecycle providers, so both are requested twice while this runs.
     */
    private SessionState createSessionState() {
        return new SessionState(preferenceProvider.get(), getLifecycleHandler(), getDatabase());
    }

    private CommandProcessor createCommandProcessor() {
        return new CommandProcessor(getDatabase());
    }

    private io.selvedex.sdk.tracking.Session createSession() {
        // Session has the widest dependency set. Resolving it also pulls in the migration manager,
        // which in turn needs the session state, legacy data source, event queue and event filter.
        return new io.selvedex.sdk.tracking.Session(getDatabase(), sessionContextProvider.get(), getConfigStore(), commandProvider.get(), migrationProvider.get(), getEventBuffer());
    }

    private io.selvedex.sdk.tracking.LifecycleTracker createLifecycleTracker() {
        return new io.selvedex.sdk.tracking.LifecycleTracker(getDatabase(), commandProvider.get());
    }

    private io.selvedex.sdk.localstore.LocalStore createPreferences() {
        // Built on the context field, so this depends on initialize having stored it first.
        return new io.selvedex.sdk.localstore.AndroidLocalStore(context);
    }

    private io.selvedex.sdk.storage.MigrationManager createMigrationManager() {
        // Through userPropertyProvider this builds a SessionState, which reads the saved user
        // properties from the preference store in its constructor.
        return new io.selvedex.sdk.storage.MigrationManager(getDatabase(), userPropertyProvider.get(), legacyDataProvider.get(), eventQueueProvider.get(), getEventFilter());
    }

    private EventQueue createEventQueue() {
        return new EventQueue(eventTransportProvider.get(), getDatabase());
    }

    private EventSubscriber createEventSubscriber() {
        // The DeviceStateReader is created directly each time this factory runs rather than going
        // through a provider.
        return new EventSubscriber(eventQueueProvider.get(), new io.selvedex.sdk.device.DeviceStateReader());
    }

    private io.selvedex.sdk.l.DataRegistry createDatabase() {
        // Needs only the preference store and the lifecycle handler, and neither of those
        // factories calls getDatabase, so resolving the database never loops back to itself.
        return new io.selvedex.sdk.l.DataRegistry(preferenceProvider.get(), getLifecycleHandler());
    }

    private io.selvedex.sdk.repository.ConfigStore createConfigStore() {
        // RepositoryImpl receives the registry itself rather than specific components.
        return new io.selvedex.sdk.l.RepositoryImpl(this);
    }

    private io.selvedex.sdk.device.DeviceInfo createDeviceInfo() {
        return new io.selvedex.sdk.device.DeviceInfo(getDatabase(), context, dataProvider.get());
    }

    private io.selvedex.sdk.device.UserSettings createUserSettings() {
        return new io.selvedex.sdk.device.UserSettings(getDatabase(), context);
    }

    private EventTransport createEventTransport() {
        // The transport is an EventSender. It is given the registry itself along with the
        // database, context and device info.
        return new EventSender(getDatabase(), context, getDeviceInfo(), this);
    }

    private io.selvedex.sdk.tracking.SessionContext createSessionContext() {
        return new io.selvedex.sdk.tracking.SessionContext(getDatabase(), context, this);
    }

    private io.selvedex.sdk.tracking.PeriodicTimer createPeriodicTimer() {
        return new io.selvedex.sdk.tracking.PeriodicTimer(getDatabase(), getConfigStore(), getEventBuffer());
    }

    private io.selvedex.sdk.storage.LegacyDataSource createLegacyDataSource() {
        return new io.selvedex.sdk.storage.LegacyDatabase(context);
    }

    private EventRule createEventRule() {
        return new EventRule(getDatabase());
    }

    private io.selvedex.sdk.push.PushStorage createPushStorage() {
        Context context = this.context;
        io.selvedex.sdk.push.DefaultPushStorage sharedInstance;
        // Process-wide instance, created once on the application context
        synchronized (io.selvedex.sdk.push.DefaultPushStorage.class) {
            // The null check and the assignment both happen under the class lock, so two threads
            // arriving together still leave a single instance. Later calls return that instance no
            // matter which registry's context is passed.
            if (io.selvedex.sdk.push.DefaultPushStorage.instance == null) {
                io.selvedex.sdk.push.DefaultPushStorage.instance = new io.selvedex.sdk.push.DefaultPushStorage(context.getApplicationContext(), "default_instance");
            }
            sharedInstance = io.selvedex.sdk.push.DefaultPushStorage.instance;
        }
        return sharedInstance;
    }

    private io.selvedex.sdk.push.NotificationData createNotificationData() {
        // Passes the facade as stored by initialize, together with the shared push storage.
        return new io.selvedex.sdk.push.NotificationData(facade, pushStorageProvider.get());
    }

    private io.selvedex.sdk.event.EventFilter createEventFilter() {
        return new io.selvedex.sdk.event.EventFilter(getDatabase(), this);
    }

    /**
     * Must be called before any getter. The fields are assigned before registerProviders so that
     * the factories it registers find them set.
     */
    public void initialize(Context context, AbxFacade facade, io.selvedex.sdk.configuration.SdkConfiguration configuration) {

        this.facade = facade;
        this.configuration = configuration;
        this.context = context;

        registerProviders(context);
    }

    public void registerProviders(Context context) {
        // The lifecycle handler and event buffer use plain constructors with no dependencies.
        // Every other component goes through a factory method.
        lifecycleHandlerProvider = new LazyProvider<>(() -> new DefaultLifecycleHandler());

        eventBufferProvider = new LazyProvider<>(() -> new io.selvedex.sdk.event.EventBuffer());
        preferenceProvider = new LazyProvider<>(this::createPreferences);
        databaseProvider = new LazyProvider<>(this::createDatabase);
        configStoreProvider = new LazyProvider<>(this::createConfigStore);
        // Unlike the other factories, this lambda captures the context parameter instead of the
        // field. initialize passes the same object to both.
        dataProvider = new LazyProvider<>(() -> new io.selvedex.sdk.device.AndroidDeviceDataSource(context));
        deviceInfoProvider = new LazyProvider<>(this::createDeviceInfo);
        userSettingsProvider = new LazyProvider<>(this::createUserSettings);
        eventTransportProvider = new LazyProvider<>(this::createEventTransport);
        sessionContextProvider = new LazyProvider<>(this::createSessionContext);
        periodicTimerProvider = new LazyProvider<>(this::createPeriodicTimer);
        legacyDataProvider = new LazyProvider<>(this::createLegacyDataSource);
        eventRuleProvider = new LazyProvider<>(this::createEventRule);
        pushStorageProvider = new LazyProvider<>(this::createPushStorage);
        notificationDataProvider = new LazyProvider<>(this::createNotificationData);
        eventFilterProvider = new LazyProvider<>(this::createEventFilter);
        userPropertyProvider = new LazyProvider<>(this::createSessionState);
        commandProvider = new LazyProvider<>(this::createCommandProcessor);
        sessionProvider = new LazyProvider<>(this::createSession);
        lifecycleProvider = new LazyProvider<>(this::createLifecycleTracker);
        migrationProvider = new LazyProvider<>(this::createMigrationManager);
        eventQueueProvider = new LazyProvider<>(this::createEventQueue);
        eventSubscriberProvider = new LazyProvider<>(this::createEventSubscriber);
    }

    @Override
    public io.selvedex.sdk.tracking.Session getSession() {
        return sessionProvider.get();
    }

    @Override
    public io.selvedex.sdk.tracking.PeriodicTimer getPeriodicTimer() {
        return periodicTimerProvider.get();
    }

    @Override
    public EventSubscriber getEventSubscriber() {
        return eventSubscriberProvider.get();
    }

    @Override
    public Context getContext() {
        // Returns the field directly rather than through a provider, so it is null until
        // initialize runs.
        return this.context;
    }

    @Override
    public io.selvedex.sdk.l.DataRegistry getDatabase() {
        // Most factory methods pass this result into the constructor of the component they build.
        return databaseProvider.get();
    }

    @Override
    public SessionState getSessionState() {
        return userPropertyProvider.get();
    }

    /**
     * Not backed by a provider, so each call builds a new ApiConnection. If construction throws,
     * the error is logged and an EmptyApiConnection is returned instead. Either way the caller
     * receives a non-null ApiRequest.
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

    public io.selvedex.sdk.event.EventBuffer getEventBuffer() {
        return eventBufferProvider.get();
    }

    public io.selvedex.sdk.device.DeviceInfo getDeviceInfo() {
        return deviceInfoProvider.get();
    }

    public io.selvedex.sdk.device.UserSettings getUserSettings() {
        return userSettingsProvider.get();
    }

    public LifecycleHandler getLifecycleHandler() {
        LifecycleHandler lifecycleHandler;
        // Any exception from the provider falls back to a fresh DefaultLifecycleHandler. That
        // includes the NullPointerException thrown when registerProviders has not run yet. The
        // fallback is not stored, so repeated failing calls each get a new instance.
        try {
            lifecycleHandler = lifecycleHandlerProvider.get();
        } catch (Exception ex) {
            lifecycleHandler = new DefaultLifecycleHandler();
        }
        return lifecycleHandler;
    }

    public io.selvedex.sdk.push.NotificationData getNotificationData() {
        return notificationDataProvider.get();
    }

    public io.selvedex.sdk.push.PushStorage getPushStorage() {
        return pushStorageProvider.get();
    }

    public io.selvedex.sdk.event.EventFilter getEventFilter() {
        return eventFilterProvider.get();
    }

    public io.selvedex.sdk.repository.ConfigStore getConfigStore() {
        return configStoreProvider.get();
    }

    public io.selvedex.sdk.configuration.SdkConfiguration getConfiguration() {
        // Returned as stored by initialize, without a provider, so it is null before
        // initialization.
        return configuration;
    }

    @Override
    public io.selvedex.sdk.tracking.LifecycleTracker getLifecycleTracker() {
        return lifecycleProvider.get();
    }

    @Override
    public EventRule getEventRule() {
        return eventRuleProvider.get();
    }
}
