/*
 * Holds a plugin's id with its secured and unsecured counts; create returns a package-private
 * immutable implementation with value equality.
 */
package app.backup.status;

/**
 * Represents the (un)secured status of a Plugin.
 */
public abstract class PluginBackupStatus {
    public abstract int getPluginId();

    public abstract int getSecuredCount();

    public abstract int getUnsecuredCount();

    public static PluginBackupStatus create(int pluginId, int securedCount, int unsecuredCount) {
        return new PluginBackupStatusImpl(pluginId, securedCount, unsecuredCount);
    }
}
