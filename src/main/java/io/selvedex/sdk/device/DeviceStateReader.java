package io.selvedex.sdk.device;

/**
 * Handed to EventSubscriber when it is created. Nothing reads a device state from it yet.
 */
public class DeviceStateReader {
}
