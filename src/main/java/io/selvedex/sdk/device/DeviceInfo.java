package io.selvedex.sdk.device;

import android.content.Context;

import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.provider.DataProvider;
import io.selvedex.sdk.session.ProviderInitCallback;
import io.selvedex.sdk.utils.CommonUtils;

/**
 * The app and device data the request builders put in the common part, read from the
 * {@link DeviceDataSource}. It stores the device's ids: on each refresh the ADID and the UUID when
 * none is stored yet, so they are kept once made, and on initialization the others.
 */
public class DeviceInfo implements DataProvider {

    public DataRegistry dataRegistry;
    public Context context;
    public DeviceDataSource dataSource;

    /**
     * Null until refresh() or create() runs. Only the ids go to the data registry; these fields
     * stay in memory.
     */
    public String packageName;
    public String appVersion;
    public String osVersion;
    public String model;
    public String vendor;
    public String carrier;
    public String resolution;

    public DeviceInfo(DataRegistry dataRegistry, Context context, DeviceDataSource dataSource) {
        this.dataRegistry = dataRegistry;
        this.context = context;
        this.dataSource = dataSource;
    }

    /**
     * Reads the app and device data again, and stores the ADID and the UUID when none are.
     */
    public void refresh() {
        // Every value is read again on each refresh, so a changed carrier or resolution shows up
        // here.
        packageName = dataSource.getPackageName();
        appVersion = dataSource.getAppVersion();
        osVersion = dataSource.getOsVersion();
        model = dataSource.getModel();
        vendor = dataSource.getVendor();
        carrier = dataSource.getCarrier();
        resolution = dataSource.getResolution();
        // Once stored, the ids are kept: a later refresh finds them and skips the new random ids.
        storeIds();
    }

    /** Stores the ADID and the UUID when none are stored. */
    private void storeIds() {
        // An empty stored id counts as missing and is replaced.
        if (CommonUtils.isNullOrEmpty(dataRegistry.getString(PreferenceKey.STRING_ADID, null))) {
            put(PreferenceKey.STRING_ADID, dataSource.getAdId());
        }
        if (CommonUtils.isNullOrEmpty(dataRegistry.getString(PreferenceKey.STRING_UUID, null))) {
            put(PreferenceKey.STRING_UUID, dataSource.getUuid());
        }
    }

    @Override
    public void create() {
        refresh();
    }

    @Override
    public void initialize(ProviderInitCallback callback) {
        try {
            // Runs here too, so the ids exist even when initialize comes before any refresh.
            storeIds();
            // Device id and opt-out are overwritten on each initialize, unlike the ADID and UUID.
            put(PreferenceKey.STRING_DEVICE_ID, dataSource.getDeviceId());
            put(PreferenceKey.BOOLEAN_AD_ID_OPT_OUT, dataSource.isAdIdOptOut());
            // Committed before onSuccess is called. An exception from any step goes to onFailure
            // instead.
            dataRegistry.commit();
            callback.onSuccess();
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    private void put(PreferenceKey key, Object value) {
        dataRegistry.put(new PreferenceEntry(key, value, 5, DeviceInfo.class.getName(), true));
    }
}
