/*
 * Each platform getter reads Android afresh on every call, so the values follow the current app
 * and device state. The two random ids exist only once create() has run, and each call to create()
 * makes new ones. DeviceInfo stores them only when no id is stored yet, so later values are not
 * saved. initialize has nothing to load and reports success at once.
 */
package io.selvedex.sdk.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.provider.DeviceIdProvider;
import io.selvedex.sdk.session.ProviderInitCallback;

import java.util.UUID;

/**
 * Reads the app and device data from Android, and makes the device's ids: the ADID and the UUID
 * are random, the device id is the ANDROID_ID. There is no advertising id, so there is no
 * opt-out of it either.
 */
public class AndroidDeviceDataSource implements DeviceDataSource, DeviceIdProvider {

    public Context context;
    public String adId;
    public String uuid;

    public AndroidDeviceDataSource(Context context) {
        this.context = context;
    }

    @Override
    public void create() {
        // Until create() runs, getAdId and getUuid return null.
        adId = UUID.randomUUID().toString();
        uuid = UUID.randomUUID().toString();
    }

    @Override
    public void initialize(ProviderInitCallback callback) {
        callback.onSuccess();
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public boolean isAdIdOptOut() {
        return false;
    }

    @Override
    public String getPackageName() {
        return context.getPackageName();
    }

    @Override
    public String getAppVersion() {
        try {
            // Flags 0 ask for no extra package data. versionName is null when the manifest sets no
            // version name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.w(e, true);
            // Callers get null, not an exception, when the package cannot be looked up.
            return null;
        }
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getVendor() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getCarrier() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService can give null where there is no telephony service. The operator name is
        // empty when no network is registered.
        return telephonyManager == null ? "" : telephonyManager.getNetworkOperatorName();
    }

    @Override
    public String getResolution() {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The metrics follow the current orientation, so one screen gives "1080x2400" upright and
        // "2400x1080" turned.
        return displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
    }
}
