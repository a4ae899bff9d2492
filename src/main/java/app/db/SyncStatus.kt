/*
 * Reports whether a source has finished a sync, judged by a positive last sync end time.
 */
package app.db

fun SourceContext.hasSyncedAtLeastOnce(): Boolean = config.lastSyncEndTime > 0L
