/*
 * Restarts the sync service from saved settings on any broadcast, without looking at the intent,
 * and logs a failed start instead of letting the exception leave onReceive.
 */
package com.zenrimex.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** Перезапускает `MatrixSyncService` из сохранённых настроек
 *  (`startFromPrefs`) при получении broadcast'а. */
class SyncRestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log.i("MxSync", "SyncRestartReceiver → рестарт sync")
        try { MatrixSyncService.startFromPrefs(context) }
        catch (e: Exception) { Log.w("MxSync", "SyncRestartReceiver start failed: " + e.message) }
    }
}
