package io.selvedex.sdk.provider;

/**
 * Makes the ids of the device. Without Google Play services there is no advertising id, so the
 * ADID and the UUID are generated; they are made on {@link #create} and kept by whoever stores
 * them first.
 */
public interface DeviceIdProvider extends DataProvider {

    /**
     * Generated, not an advertising id, when Google Play services are missing.
     */
    String getAdId();

    String getUuid();

    String getDeviceId();

    boolean isAdIdOptOut();
}
