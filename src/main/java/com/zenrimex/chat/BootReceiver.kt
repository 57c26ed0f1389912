/*
 * Restarts the sync service from saved settings when one of four broadcasts arrives: boot, locked
 * boot, quick power-on, or a replacement of this app's package. Any other action, or a null
 * intent, does nothing.
 */
package com.zenrimex.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Поднимает сервис синхронизации из сохранённых настроек после:
 *  - загрузки устройства (BOOT_COMPLETED, LOCKED_BOOT_COMPLETED)
 *  - быстрого включения (QUICKBOOT_POWERON)
 *  - обновления самого приложения (MY_PACKAGE_REPLACED)
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> {
                Log.i("MxSync", "BootReceiver: ${intent.action} → старт sync из prefs")
                // A failure to start is only logged, so no exception escapes the receiver.
                try {
                    MatrixSyncService.startFromPrefs(context)
                } catch (e: Exception) {
                    Log.w("MxSync", "BootReceiver start failed: ${e.message}")
                }
            }
        }
    }
}
