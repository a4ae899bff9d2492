package com.gallavio.sapisync;

/**
 * Extra configuration of a source (SourceConfig.setExtraConfig) that marks it as synced through
 * SAPI by SapiSyncHandler rather than by a SyncML session.
 */
public class SapiSyncConfig {
}
