package io.selvedex.sdk.device;

import io.selvedex.sdk.provider.DeviceIdProvider;

/**
 * What the platform tells about the app and the device, besides the device's ids.
 */
public interface DeviceDataSource extends DeviceIdProvider {

    String getPackageName();

    /**
     * May be null. AndroidDeviceDataSource returns null when its package info cannot be read.
     */
    String getAppVersion();

    String getOsVersion();

    String getModel();

    String getVendor();

    /** The name of the mobile network operator, empty without one. */
    String getCarrier();

    /** The display size in pixels, as "width x height". */
    String getResolution();
}
