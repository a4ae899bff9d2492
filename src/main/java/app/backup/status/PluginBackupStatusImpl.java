/*
 * Stores the three values in final fields and gives them value semantics: equality, hash and text
 * all come from the id and both counts.
 */
package app.backup.status;

final class PluginBackupStatusImpl extends PluginBackupStatus {
    private final int pluginId;
    private final int securedCount;
    private final int unsecuredCount;

    PluginBackupStatusImpl(int pluginId, int securedCount, int unsecuredCount) {
        this.pluginId = pluginId;
        this.securedCount = securedCount;
        this.unsecuredCount = unsecuredCount;
    }

    @Override
    public int getPluginId() {
        return pluginId;
    }

    @Override
    public int getSecuredCount() {
        return securedCount;
    }

    @Override
    public int getUnsecuredCount() {
        return unsecuredCount;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Matches any PluginBackupStatus, not only this class, by comparing through its getters,
        // so another subclass holding equal values counts as equal.
        if (o instanceof PluginBackupStatus) {
            PluginBackupStatus that = (PluginBackupStatus) o;
            return (this.pluginId == that.getPluginId()
                    && this.securedCount == that.getSecuredCount()
                    && this.unsecuredCount == that.getUnsecuredCount());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the fields in declaration order by multiplying by 1000003 and then XOR-ing the
        // next field, letting int overflow wrap; equal values always give equal hashes.
        int h = 1;
        h *= 1000003;
        h ^= pluginId;
        h *= 1000003;
        h ^= securedCount;
        h *= 1000003;
        h ^= unsecuredCount;
        return h;
    }

    @Override
    public String toString() {
        return "PluginBackupStatus{"
                + "pluginId=" + pluginId + ", "
                + "securedCount=" + securedCount + ", "
                + "unsecuredCount=" + unsecuredCount
                + "}";
    }
}
