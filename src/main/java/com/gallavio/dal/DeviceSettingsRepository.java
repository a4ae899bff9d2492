package com.gallavio.dal;

/**
 * The device settings that ServiceFactory hands out; no caller reads or writes a setting through
 * it yet, so it holds none.
 */
public class DeviceSettingsRepository {
}
