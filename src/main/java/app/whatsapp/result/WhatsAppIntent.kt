package app.whatsapp.result

import com.gallavio.client.source.StorageRecord

/**
 * Each subtype is routed to its own transformer in WhatsAppViewModel; a new subtype needs its own
 * branch there.
 */
sealed class WhatsAppIntent {
    /**
     * Requests a backup; [forced] is handed to the backup engine.
     */
    data class BackupIntent(val forced: Boolean) : WhatsAppIntent()

    /**
     * Requests a restore of [itemTuple].
     */
    data class RestoreIntent(val itemTuple: StorageRecord): WhatsAppIntent()

    /**
     * Asks for the latest state again, reset to its idle values.
     */
    object PrepareIntent: WhatsAppIntent()

    /**
     * Asks whether the WhatsApp database is available and for its latest backup date.
     */
    object IdleIntent: WhatsAppIntent()
}
