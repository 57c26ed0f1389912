package com.zenrimex.chat

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder

// PLACEHOLDER so that the skeleton compiles; replaced by the real service.
class MatrixSyncService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null
  fun stopRingingFor(callId: String?) {}
  fun setCallMediaActive(active: Boolean, video: Boolean) {}

  companion object {
    @JvmField @Volatile var instance: MatrixSyncService? = null
    @JvmStatic fun getInstance(): MatrixSyncService? = instance
    val MESSAGE_BEEPS: List<Pair<Int, String>> = listOf(6 to "6")
    fun start(context: Context, baseUrl: String, token: String, userId: String) {}
    fun stop(context: Context) {}
    fun clearCreds(context: Context) {}
    fun startFromPrefs(context: Context) {}
    fun sendCallReject(context: Context, roomId: String, callId: String) {}
    fun getMessageBeep(context: Context): Int = 6
    fun setMessageBeep(context: Context, n: Int): Boolean = false
    fun beepUri(context: Context, n: Int): Uri = Uri.EMPTY
    fun messageSoundOptionTitles(context: Context): List<String> = emptyList()
    fun getRoomSoundIndex(context: Context, roomId: String): Int = 0
    fun setRoomSoundIndex(context: Context, roomId: String, index: Int) {}
  }
}
