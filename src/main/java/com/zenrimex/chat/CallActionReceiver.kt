package com.zenrimex.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Кнопки уведомления о входящем звонке: останавливает звонок для callId,
 * а при отклонении отправляет отказ в комнату.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without both extras the action does nothing, not even stopping the ringtone.
        val roomId = intent.getStringExtra("roomId") ?: return
        val callId = intent.getStringExtra("callId") ?: return
        MatrixSyncService.instance?.stopRingingFor(callId) // заглушить рингтон
        when (intent.action) {
            "com.zenrimex.chat.CALL_DECLINE" -> {
                // goAsync keeps the broadcast alive while the reject is sent off the main thread.
                // finish in finally releases it even if sending throws.
                val pending = goAsync()
                Thread {
                    try {
                        MatrixSyncService.sendCallReject(context, roomId, callId)
                    } finally {
                        pending.finish()
                    }
                }.start()
            }
        }
    }
}
