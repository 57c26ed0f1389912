/*
 * Runs a foreground service that long-polls the homeserver's /sync endpoint with a session stored
 * in SharedPreferences. New timeline events from other users become message notifications or a
 * ringing incoming-call notification. The companion saves or clears the session and starts or
 * stops the service. onStartCommand spawns one background thread running syncLoop, which saves
 * each next_batch token and posts the response to the main thread for handleSync. The ringing
 * state (ringtone, ringingCallId) is guarded by the instance monitor, since both sync handling and
 * outside callers reaching the static instance can change it. A separate preferences file holds
 * the global message beep and per-room choices, which pick both the notification channel and its
 * sound.
 */
package com.zenrimex.chat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

/**
 * Фоновая синхронизация с homeserver: long-poll `/sync` с сохранённой сессией,
 * уведомления о сообщениях и входящих звонках.
 */
class MatrixSyncService : Service() {
  /**
   * Cleared by onDestroy. The sync thread checks it on each loop and after a failure, to tell a
   * shutdown from a network error.
   */
  @Volatile private var running = false
  /**
   * The connection of the poll in progress, so onDestroy can disconnect it and end a read that may
   * block for up to 45 s.
   */
  @Volatile private var conn: HttpURLConnection? = null
  private var syncThread: Thread? = null
  private var ringtone: Ringtone? = null
  private var ringingCallId: String? = null
  /**
   * Remembered so goForeground, which runs again on every start command, keeps the microphone and
   * camera types of a call in progress.
   */
  private var foregroundType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC

  private val nm get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    instance = this
    // Channels exist only on Android 8 and later. The call channel has no sound because ring plays
    // the ringtone itself.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val sound = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
      nm.createNotificationChannel(NotificationChannel(CH_SYNC, "Синхронизация", NotificationManager.IMPORTANCE_MIN))
      nm.createNotificationChannel(
        NotificationChannel(CH_CALL, "Звонки", NotificationManager.IMPORTANCE_HIGH).apply { setSound(null, null) })
      // Звук канала не меняется после создания — по каналу на каждый сигнал.
      for ((n, title) in MESSAGE_BEEPS) {
        nm.createNotificationChannel(
          NotificationChannel("msg_beep_$n", "Сообщения: $title", NotificationManager.IMPORTANCE_HIGH)
            .apply { setSound(beepUri(this@MatrixSyncService, n), sound) })
      }
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // startForeground comes before the token check because a service started with
    // startForegroundService must enter the foreground even if it stops right away.
    goForeground()
    if (prefs(this).getString(K_TOKEN, null) == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    // Repeated start commands reuse the running thread, so one service instance runs at most one
    // sync loop.
    if (syncThread == null) {
      running = true
      syncThread = Thread(::syncLoop, "mx-sync").apply { start() }
    }
    return START_STICKY
  }

  override fun onDestroy() {
    running = false
    // Disconnecting makes the blocked read throw; since running is already false, the loop breaks
    // instead of retrying.
    conn?.disconnect()
    syncThread?.interrupt()
    stopRingingFor(null)
    // Clears the static reference only if it still points at this service and not at a newer
    // instance.
    if (instance === this) instance = null
    // Сессия ещё сохранена — просим SyncRestartReceiver поднять сервис снова.
    if (prefs(this).getString(K_TOKEN, null) != null) {
      sendBroadcast(Intent(this, SyncRestartReceiver::class.java))
    }
    super.onDestroy()
  }

  /** Foreground с микрофоном (и камерой при видео), пока идёт медиа звонка. */
  fun setCallMediaActive(active: Boolean, video: Boolean) {
    // Worked values: active=false gives DATA_SYNC only; active=true with video=false adds
    // MICROPHONE; active=true with video=true adds MICROPHONE and CAMERA. video is ignored while
    // active is false.
    var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
    if (active) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    if (active && video) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
    foregroundType = type
    goForeground()
  }

  // Повторный старт сервиса сохраняет типы идущего звонка.
  private fun goForeground() {
    val n = NotificationCompat.Builder(this, CH_SYNC)
      .setSmallIcon(R.drawable.ic_stat_achat)
      .setContentTitle(getString(R.string.app_name))
      .setContentText("Синхронизация")
      .setOngoing(true)
      .build()
    ServiceCompat.startForeground(this, SYNC_NOTIFICATION_ID, n, foregroundType)
  }

  /** Остановить звонок: null — любой, иначе только если звонит [callId]. */
  @Synchronized
  fun stopRingingFor(callId: String?) {
    // A non-null callId that does not match the one ringing is ignored, so a hangup for another
    // call leaves the current ring alone.
    if (callId != null && callId != ringingCallId) return
    ringtone?.stop()
    ringtone = null
    ringingCallId = null
    // Cancelling removes the ongoing call notification together with its answer and decline
    // actions.
    nm.cancel(CALL_NOTIFICATION_ID)
  }

  private fun syncLoop() {
    val main = Handler(Looper.getMainLooper())
    while (running) {
      try {
        val prefs = prefs(this)
        // since is the next_batch of the previous poll. It is saved only after a response parses,
        // so a failed poll repeats the same request.
        val since = prefs.getString(K_SINCE, null)
        // Первый sync без since только берёт next_batch.
        val query = if (since == null) "timeout=0" else "since=${enc(since)}&timeout=$POLL_MS"
        val c = open(this, "GET", "/_matrix/client/v3/sync?$query")
        // The read timeout is 30000 + 15000 = 45000 ms, leaving room past the server's poll window
        // before the read gives up.
        c.readTimeout = POLL_MS + 15_000
        conn = c
        val sync = JSONObject(request(c, null))
        // The first response is never handled, so events from before the first saved batch never
        // notify. Handling is posted to the main looper and skipped if the service stopped in the
        // meantime.
        if (since != null) main.post { if (running) handleSync(sync) }
        // A response without next_batch throws here and counts as a failed poll.
        prefs.edit().putString(K_SINCE, sync.getString("next_batch")).apply()
      } catch (e: Exception) {
        // During shutdown the exception from disconnect or interrupt ends the loop. Otherwise the
        // loop waits RETRY_MS, 3 s, and polls again; an interrupt during that sleep is swallowed,
        // and the while condition decides.
        if (!running) break
        Log.w(TAG, "sync failed: ${e.message}")
        try { Thread.sleep(RETRY_MS) } catch (_: InterruptedException) {}
      }
    }
  }

  private fun handleSync(sync: JSONObject) {
    val prefs = prefs(this)
    val me = prefs.getString(K_USER, null)
    // Only joined rooms are read; a response without rooms.join does nothing.
    val join = sync.optJSONObject("rooms")?.optJSONObject("join") ?: return
    for (roomId in join.keys()) {
      val room = join.getJSONObject(roomId)
      for (part in listOf("state", "timeline")) {
        val events = room.optJSONObject(part)?.optJSONArray("events") ?: continue
        for (i in 0 until events.length()) {
          val e = events.getJSONObject(i)
          val content = e.optJSONObject("content") ?: JSONObject()
          val type = e.optString("type")
          val sender = e.optString("sender")
          // Room names are cached from both state and timeline and from any sender, this user
          // included, because this line runs before the sender and part filter.
          if (type == "m.room.name") prefs.edit().putString("name:$roomId", content.optString("name")).apply()
          // Уведомляем только о новых событиях других пользователей.
          if (sender == me || part != "timeline") continue
          // Messages notify only while AppForeground.isForeground() returns false; call invites
          // ring and call answers, hangups and rejects stop the ring regardless.
          when (type) {
            "m.room.message" ->
              if (!AppForeground.isForeground()) notifyMessage(roomId, sender, content.optString("body"))
            "m.call.invite" -> ring(roomId, sender, content.optString("call_id"))
            "m.call.hangup", "m.call.answer", "m.call.reject" -> stopRingingFor(content.optString("call_id"))
          }
        }
      }
    }
  }

  /**
   * Uses the cached m.room.name; a missing or empty name falls back to the sender ID.
   */
  private fun roomTitle(roomId: String, sender: String): String =
    prefs(this).getString("name:$roomId", null)?.ifEmpty { null } ?: sender

  private fun notifyMessage(roomId: String, sender: String, body: String) {
    val title = roomTitle(roomId, sender)
    val beep = roomBeep(this, roomId)
    val open = Intent(this, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      .putExtra("roomId", roomId)
      .putExtra("roomTitle", title)
    // The channel ID matches one created in onCreate (msg_beep_N), so on Android 8+ the sound is
    // the room's beep.
    val n = NotificationCompat.Builder(this, "msg_beep_$beep")
      .setSmallIcon(R.drawable.ic_stat_achat)
      .setContentTitle(title)
      .setContentText(ProfanityMask.display(this, body))
      .setSound(beepUri(this, beep)) // до Android 8 звук задаётся у уведомления
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setContentIntent(PendingIntent.getActivity(this, roomId.hashCode(), open, PI_FLAGS))
      .build()
    // The room ID's hash is both the request code and the notification ID. A newer message in the
    // same room therefore replaces the older notification and its open intent.
    nm.notify(roomId.hashCode(), n)
  }

  @Synchronized
  private fun ring(roomId: String, sender: String, callId: String) {
    // Any call already ringing is stopped first, so only one call rings and owns
    // CALL_NOTIFICATION_ID at a time.
    stopRingingFor(null)
    ringingCallId = callId
    val caller = roomTitle(roomId, sender)
    fun answer(source: String) = Intent(this, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      .putExtra("answerCallId", callId)
      .putExtra("callRoomId", roomId)
      .putExtra("callerName", caller)
      .putExtra("callSource", source)
    val decline = Intent(this, CallActionReceiver::class.java)
      .setAction(ACTION_DECLINE)
      .putExtra("roomId", roomId)
      .putExtra("callId", callId)
    // The two activity PendingIntents differ only in extras, which PendingIntent matching ignores.
    // The distinct request codes 2 and 1 keep the full-screen and answer intents apart, and
    // FLAG_UPDATE_CURRENT refreshes their extras for each new call.
    val fullScreen = PendingIntent.getActivity(this, 2, answer("fullscreen"), PI_FLAGS)
    val n = NotificationCompat.Builder(this, CH_CALL)
      .setSmallIcon(R.drawable.ic_stat_achat)
      .setContentTitle(caller)
      .setContentText("Входящий звонок")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setOngoing(true)
      .setContentIntent(fullScreen)
      .setFullScreenIntent(fullScreen, true)
      .addAction(0, "Отклонить", PendingIntent.getBroadcast(this, 3, decline, PI_FLAGS))
      .addAction(0, "Ответить", PendingIntent.getActivity(this, 1, answer("button"), PI_FLAGS))
      .build()
    nm.notify(CALL_NOTIFICATION_ID, n)
    // Looping is set only on Android 9 and later; on earlier versions the ringtone plays once.
    ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone?.isLooping = true
    ringtone?.play()
  }

  companion object {
    private const val TAG = "MxSync"
    private const val PREFS = "mx_sync"
    private const val SOUND_PREFS = "mx_sounds"
    private const val K_BASE = "baseUrl"
    private const val K_TOKEN = "token"
    private const val K_USER = "userId"
    private const val K_SINCE = "since"
    private const val CH_SYNC = "sync"
    private const val CH_CALL = "calls"
    private const val SYNC_NOTIFICATION_ID = 1
    private const val CALL_NOTIFICATION_ID = 2
    /**
     * The server-side long-poll timeout in milliseconds, also the base of the client read timeout.
     */
    private const val POLL_MS = 30_000
    private const val RETRY_MS = 3_000L
    private const val ACTION_DECLINE = "com.zenrimex.chat.CALL_DECLINE"
    /**
     * Every PendingIntent here is immutable, and creating one again updates the extras of an
     * existing match.
     */
    private const val PI_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * Set in onCreate and cleared in onDestroy; volatile so other threads see the current service
     * or null.
     */
    @Volatile var instance: MatrixSyncService? = null

    /** Звуки сообщений: номер raw `msg_beep_N` и название. */
    val MESSAGE_BEEPS: List<Pair<Int, String>> = listOf(
      1 to "Сигнал 1", 4 to "Сигнал 4", 5 to "Сигнал 5", 6 to "Сигнал 6", 7 to "Сигнал 7", 8 to "Сигнал 8",
    )
    /**
     * Used when no global beep is stored; beepUri also falls back to this sound for unknown
     * numbers.
     */
    const val DEFAULT_BEEP = 6

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun sounds(context: Context) = context.getSharedPreferences(SOUND_PREFS, Context.MODE_PRIVATE)

    /** Сохранить сессию и запустить сервис. */
    fun start(context: Context, baseUrl: String, token: String, userId: String) {
      val prefs = prefs(context)
      val edit = prefs.edit().putString(K_BASE, baseUrl.trimEnd('/')).putString(K_TOKEN, token).putString(K_USER, userId)
      // Другая сессия начинает sync заново.
      if (prefs.getString(K_TOKEN, null) != token) edit.remove(K_SINCE)
      edit.apply()
      startFromPrefs(context)
    }

    fun stop(context: Context) {
      // Only stops the service; the session stays saved, and onDestroy sends the restart broadcast
      // whenever a token is still present.
      context.stopService(Intent(context, MatrixSyncService::class.java))
    }

    fun clearCreds(context: Context) {
      // Clears the base URL, token, user ID and since, but not the beep choices kept in the
      // separate sounds file.
      prefs(context).edit().clear().apply()
    }

    /** Запуск только при сохранённой сессии. */
    fun startFromPrefs(context: Context) {
      if (prefs(context).getString(K_TOKEN, null) == null) return
      ContextCompat.startForegroundService(context, Intent(context, MatrixSyncService::class.java))
    }

    /** Отправить m.call.reject в комнату (синхронно, вызывать не из UI-потока). */
    fun sendCallReject(context: Context, roomId: String, callId: String) {
      try {
        // Each reject gets a fresh random party_id and a fresh random transaction ID in the path.
        val body = JSONObject().put("call_id", callId).put("version", "1")
          .put("party_id", UUID.randomUUID().toString())
        val path = "/_matrix/client/v3/rooms/${enc(roomId)}/send/m.call.reject/${UUID.randomUUID()}"
        // Errors are logged and swallowed, so the caller gets no signal when the reject was not
        // sent.
        request(open(context, "PUT", path), body.toString())
      } catch (e: Exception) {
        Log.w(TAG, "sendCallReject failed: ${e.message}")
      }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun open(context: Context, method: String, path: String): HttpURLConnection {
      val prefs = prefs(context)
      val c = URL(prefs.getString(K_BASE, "") + path).openConnection() as HttpURLConnection
      c.requestMethod = method
      c.connectTimeout = 15_000
      c.setRequestProperty("Authorization", "Bearer " + prefs.getString(K_TOKEN, ""))
      return c
    }

    // Тело ответа; не 2xx — исключение.
    private fun request(c: HttpURLConnection, body: String?): String {
      // The finally block disconnects on every path, including the exception thrown for a non-2xx
      // status.
      try {
        if (body != null) {
          c.doOutput = true
          c.setRequestProperty("Content-Type", "application/json")
          c.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading responseCode sends the request. Any status outside 200..299, for example 401,
        // becomes an IOException carrying the code.
        if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
        return c.inputStream.bufferedReader().use { it.readText() }
      } finally {
        c.disconnect()
      }
    }

    fun getMessageBeep(context: Context): Int = sounds(context).getInt("beep", DEFAULT_BEEP)

    /** false — такого сигнала нет. */
    fun setMessageBeep(context: Context, n: Int): Boolean {
      // Only numbers listed in MESSAGE_BEEPS are accepted: 2 returns false and stores nothing.
      if (MESSAGE_BEEPS.none { it.first == n }) return false
      sounds(context).edit().putInt("beep", n).apply()
      return true
    }

    fun beepUri(context: Context, n: Int): Uri {
      // Numbers outside the list, and 6 itself, map to msg_beep_6.
      val id = when (n) {
        1 -> R.raw.msg_beep_1
        4 -> R.raw.msg_beep_4
        5 -> R.raw.msg_beep_5
        7 -> R.raw.msg_beep_7
        8 -> R.raw.msg_beep_8
        else -> R.raw.msg_beep_6
      }
      return Uri.parse("android.resource://${context.packageName}/$id")
    }

    /** 0 — выбранный сигнал, дальше сигналы по порядку [MESSAGE_BEEPS]. */
    fun messageSoundOptionTitles(context: Context): List<String> {
      // Index 0 of the returned list names the current global beep, and index i for i ≥ 1 is
      // MESSAGE_BEEPS[i-1], matching how roomBeep reads a stored room index.
      val selected = MESSAGE_BEEPS.firstOrNull { it.first == getMessageBeep(context) }?.second
      return listOf("Выбранный сигнал ($selected)") + MESSAGE_BEEPS.map { it.second }
    }

    /**
     * Defaults to 0, the global beep. roomBeep subtracts one: index 0 gives getOrNull(-1) = null
     * and the global beep; index 3 gives MESSAGE_BEEPS[2], beep 5; an index past the list also
     * falls back.
     */
    fun getRoomSoundIndex(context: Context, roomId: String): Int = sounds(context).getInt("room:$roomId", 0)

    fun setRoomSoundIndex(context: Context, roomId: String, index: Int) {
      sounds(context).edit().putInt("room:$roomId", index).apply()
    }

    // Сигнал комнаты: её выбор или выбранный сигнал.
    private fun roomBeep(context: Context, roomId: String): Int =
      MESSAGE_BEEPS.getOrNull(getRoomSoundIndex(context, roomId) - 1)?.first ?: getMessageBeep(context)
  }
}
