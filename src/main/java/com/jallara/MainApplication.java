/*
 * onCreate reads the app and secret keys from the application's meta-data and builds the facade
 * from them. Only after that does it register the application as its own activity lifecycle
 * listener. Activity creation is passed to deeplink, and resume, pause and destroy are forwarded
 * one to one. Start, stop and state saving are ignored.
 */
package com.jallara;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.AbxFacade;
import io.selvedex.sdk.core.SdkComponents;

/**
 * Starts the engagement SDK with the keys from the manifest's meta-data and hands every
 * activity's lifecycle to it.
 */
public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public AbxFacade facade;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            facade = new AbxFacade(this, metaData.getString("SelvedexAppKey"), metaData.getString("SelvedexSecretKey"), null);
        } catch (PackageManager.NameNotFoundException | SdkComponents.InitializationException e) {
            AbxLog.e(e, true);
            // If the package info cannot be read or the SDK refuses to start, the callbacks are
            // never registered, so the lifecycle methods below, which use facade without a null
            // check, are not reached.
            return;
        }
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        facade.deeplink(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        facade.onResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        facade.onPause(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        facade.onDestroy(activity);
    }
}
