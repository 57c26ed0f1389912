/*
 * Hosts the React Native screen and turns incoming intents into JSON records in the "mx_native"
 * SharedPreferences file, one record each for a chat to open, a call answer and shared content.
 * onCreate and onNewIntent run the same steps in the same order, so a cold start and a relaunch of
 * the running activity leave the same state behind. Each store step writes only when its extras
 * are present and clears nothing, so a plain launch keeps earlier pending records. Window flags
 * for calls are set from the same intent. On every onStart the sync service is started from saved
 * settings.
 */
package com.zenrimex.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ReactActivity() {

  // Сохранённое состояние не восстанавливаем: в super.onCreate передаётся null.
  override fun onCreate(savedInstanceState: Bundle?) {
    WindowCompat.setDecorFitsSystemWindows(window, true)
    // The lock-screen flags are set before super.onCreate, so they are in place before any React
    // content is attached.
    applyLockscreenForCall(intent)
    super.onCreate(null)
    storePendingChat(intent)
    storePendingCall(intent)
    storePendingShare(intent)
    forwardSimZombie(intent)
  }

  // Тестовая симуляция «зомби»: пересылаем action в foreground-сервис MatrixSyncService
  // (mode по умолчанию "death"). Работает только для версий, в имени которых есть буквы.
  private fun forwardSimZombie(intent: Intent?) {
    if (intent?.action != "com.zenrimex.chat.SIM_ZOMBIE") return
    if (!"0.4.53".any { it.isLetter() }) return
    try {
      val svc = Intent(this, MatrixSyncService::class.java)
        .setAction("com.zenrimex.chat.SIM_ZOMBIE")
        .putExtra("mode", intent.getStringExtra("mode") ?: "death")
      ContextCompat.startForegroundService(this, svc)
    } catch (_: Exception) {}
  }

  // Запускаем сервис синхронизации по сохранённым настройкам.
  override fun onStart() {
    super.onStart()
    // This runs on every return to the foreground, not only at first launch. Failures are ignored
    // so the activity still starts.
    try { MatrixSyncService.startFromPrefs(this) } catch (_: Exception) {}
  }

  // Activity уже запущена — новый intent приходит сюда. Запоминаем его
  // и разбираем так же, как в onCreate.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Without this, a later getIntent() would still return the intent the activity was first
    // launched with.
    setIntent(intent)
    applyLockscreenForCall(intent)
    storePendingChat(intent)
    storePendingCall(intent)
    storePendingShare(intent)
    forwardSimZombie(intent)
  }

  // При входящем звонке (answerCallId не пуст) показываем окно поверх
  // экрана блокировки и включаем экран; иначе снимаем эти флаги.
  @Suppress("DEPRECATION")
  private fun applyLockscreenForCall(intent: Intent?) {
    // The result is true only for a non-null, non-empty id. An empty string counts as no call, so
    // the flags are cleared.
    val isCall = intent?.getStringExtra("answerCallId")?.isNotEmpty() == true
    // API 27 and above uses the activity methods. Older versions fall back to the deprecated
    // window flags, which is why the warning is suppressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(isCall)
      setTurnScreenOn(isCall)
    } else if (isCall) {
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    } else {
      window.clearFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
  }

  /** Снимает показ окна поверх экрана блокировки и включение экрана. */
  @Suppress("DEPRECATION")
  fun clearLockscreenForCall() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(false)
      setTurnScreenOn(false)
    } else {
      window.clearFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
  }

  // Запоминаем чат из намерения (roomId/roomTitle), JS читает ключ позже.
  private fun storePendingChat(intent: Intent?) {
    intent ?: return
    val roomId = intent.getStringExtra("roomId") ?: return
    if (roomId.isEmpty()) return
    // A missing title is stored as an empty string. The room id is required, and each new chat
    // overwrites the previous record.
    val title = intent.getStringExtra("roomTitle") ?: ""
    val json = JSONObject().put("roomId", roomId).put("title", title).toString()
    getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
      .edit().putString(PENDING_CHAT_KEY, json).apply()
  }

  // Звонок: при callSource == "button" глушим звонок в сервисе и пишем PENDING_CALL_KEY;
  // подсказку PENDING_CALL_HINT_KEY (с именем звонящего) пишем всегда.
  private fun storePendingCall(intent: Intent?) {
    intent ?: return
    val callId = intent.getStringExtra("answerCallId") ?: return
    if (callId.isEmpty()) return
    val roomId = intent.getStringExtra("callRoomId") ?: ""
    val source = intent.getStringExtra("callSource") ?: "unknown"
    // The time is taken before stopping the ringing, so it records the moment the intent arrived.
    val pressedAt = System.currentTimeMillis()

    if (source == "button") {
      // The instance is null when the service is not running, and then nothing is stopped.
      MatrixSyncService.instance?.stopRingingFor(callId)

      val json = JSONObject().put("callId", callId).put("roomId", roomId).toString()
      getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
        .edit().putString(PENDING_CALL_KEY, json).apply()
    }

    // Missing extras become empty strings, so the hint always has all three fields.
    val callerName = intent.getStringExtra("callerName") ?: ""
    val hint =
      JSONObject().put("callId", callId).put("roomId", roomId).put("callerName", callerName).toString()
    getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
      .edit().putString(PENDING_CALL_HINT_KEY, hint).apply()
    // While NativeTelemetry.ENABLED is false, this call returns without writing anything.
    NativeTelemetry.logAsync(this, "native.call.answer_pressed", mapOf(
      "callId" to callId, "roomId" to roomId, "source" to source, "pressedAt" to pressedAt))
  }

  // «Поделиться» (ACTION_SEND / ACTION_SEND_MULTIPLE): собираем URI, текст и тип
  // в один JSON под ключом PENDING_SHARE_KEY.
  @Suppress("DEPRECATION")
  private fun storePendingShare(intent: Intent?) {
    intent ?: return
    // The text is read for any action, so a text-only ACTION_SEND still produces a record with an
    // empty uris list.
    val text = intent.getStringExtra(Intent.EXTRA_TEXT)
    val uris: List<String> = when (intent.action) {
      Intent.ACTION_SEND_MULTIPLE -> {
        val streams: ArrayList<Uri>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
          intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        }
        // Null entries are dropped, so the list can be shorter than the stream extra.
        streams?.mapNotNull { it?.toString() } ?: emptyList()
      }
      Intent.ACTION_SEND -> {
        val stream: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
          intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        }
        listOfNotNull(stream?.toString())
      }
      else -> emptyList()
    }
    // An intent with no stream and no text, such as a launcher start, returns here and leaves the
    // previous share record in place.
    if (uris.isEmpty() && text.isNullOrEmpty()) return
    // This is the MIME type the sender declared for the whole share. The per-file type below comes
    // from the content resolver instead.
    val mime = intent.type ?: ""
    val urisArr = JSONArray(uris)
    // Для каждого URI заранее читаем имя, размер и MIME-тип.
    val files = JSONArray()
    for (u in uris) {
      val uri = Uri.parse(u)
      var name = ""
      // A size of -1 means unknown. It is kept when the query fails, returns no row or has a null
      // SIZE column.
      var size = -1L
      try {
        contentResolver.query(
          uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null
        )?.use { c ->
          if (c.moveToFirst()) {
            // Indexes 0 and 1 follow the projection order: the display name, then the size.
            name = c.getString(0) ?: ""
            if (!c.isNull(1)) size = c.getLong(1)
          }
        }
      } catch (e: Exception) {
        Log.w("MainActivity", "share: имя файла не прочиталось: ${e.javaClass.simpleName}")
      }
      val type = try { contentResolver.getType(uri) } catch (e: Exception) { null } ?: ""
      files.put(JSONObject().put("uri", u).put("name", name).put("mimeType", type).put("size", size))
    }
    val json = JSONObject()
      .put("uris", urisArr)
      .put("files", files)
      .put("text", text ?: "")
      .put("mimeType", mime)
      .toString()
    // Each share replaces the whole previous record rather than appending to it.
    getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
      .edit().putString(PENDING_SHARE_KEY, json).apply()
  }

  companion object {
    /**
     * These constants are public so other code can read the same file and keys that this activity
     * writes.
     */
    const val PENDING_PREFS = "mx_native"
    const val PENDING_CHAT_KEY = "pendingChat"
    // Ключ звонка: пишется storePendingCall() только при callSource == "button".
    const val PENDING_CALL_KEY = "pendingCall"
    // Подсказка о звонке: пишется storePendingCall() при каждом answerCallId.
    const val PENDING_CALL_HINT_KEY = "pendingCallHint"
    const val PENDING_SHARE_KEY = "pendingShare"
  }

  override fun getMainComponentName(): String = "MessengerX"

  /**
   * The Fabric setting comes from the new-architecture entry point.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
