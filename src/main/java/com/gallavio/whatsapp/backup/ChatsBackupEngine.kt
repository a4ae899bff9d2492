/*
 * Contract for the chats backup step; WhatsAppBackupEngine passes it the current media backup's
 * file names.
 */
package com.gallavio.whatsapp.backup

import com.gallavio.whatsapp.restore.WhatsAppMediaRestoreInfo
import io.reactivex.Single

interface ChatsBackupEngine {

    fun performChatsBackup(restoreInfo: WhatsAppMediaRestoreInfo): Single<WhatsAppChatsBackupResult>
}
