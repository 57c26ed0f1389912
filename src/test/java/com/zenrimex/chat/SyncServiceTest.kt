package com.zenrimex.chat

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** MatrixSyncService against the stand-in homeserver: bob uses the app, alice writes to him. */
@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication
  private val nm get() = app.getSystemService(NotificationManager::class.java)!!
  private val notifications get() = shadowOf(nm)
  private var service: ServiceController<MatrixSyncService>? = null
  private var txn = 0

  @After
  fun stopService() {
    service?.destroy()
  }

  @Test
  fun job5_messageNotificationsWithMaskSoundAndTap() {
    js("AppConfig", "setProfanityFilter", true, DICT)
    js("AppConfig", "setRoomNotificationSound", "!r5:local", 2) // второй сигнал: msg_beep_4
    startSync()
    send("ta", "!r5:local", "state/m.room.name", """{"name":"Дача"}""")
    send("ta", "!r5:local", "send/m.room.message/${++txn}", """{"msgtype":"m.text","body":"darn it"}""")

    val n = notifications.getNotification("!r5:local".hashCode())
    assertEquals("Дача", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("**** it", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    val channel = nm.getNotificationChannel(n.channelId)
    assertEquals(MatrixSyncService.beepUri(app, 4), channel.sound)
    val tap = shadowOf(n.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, tap.component?.className)
    assertEquals("!r5:local", tap.getStringExtra("roomId"))
    assertEquals("Дача", tap.getStringExtra("roomTitle"))

    js("AppConfig", "cancelRoomNotification", "!r5:local")
    assertNull(notifications.getNotification("!r5:local".hashCode()))

    assertEquals(true, js("AppConfig", "stopForegroundSync").value)
    assertEquals(MatrixSyncService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    service!!.destroy()
    service = null
    idle()
    MatrixSyncService.startFromPrefs(app)
    assertNull(shadowOf(app).nextStartedService) // сессия забыта: ни рестарта, ни старта
  }

  @Test
  fun job6_incomingCallRingsAndDeclineSendsReject() {
    startSync()
    invite("!r6:local", "c6")
    val n = callNotification()!!
    val answer = n.actions.map { shadowOf(it.actionIntent) }.single { it.isActivity }.savedIntent
    assertEquals(MainActivity::class.java.name, answer.component?.className)
    assertEquals("c6", answer.getStringExtra("answerCallId"))
    assertEquals("!r6:local", answer.getStringExtra("callRoomId"))
    assertEquals("@alice:local", answer.getStringExtra("callerName"))
    assertEquals("button", answer.getStringExtra("callSource"))
    val full = shadowOf(n.fullScreenIntent).savedIntent
    assertEquals("c6", full.getStringExtra("answerCallId"))
    assertNotEquals("button", full.getStringExtra("callSource"))

    js("AppConfig", "setCallForegroundActive", true, true)
    val sync = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
    val mic = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    assertEquals(sync or mic or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, service!!.get().foregroundServiceType)
    js("AppConfig", "setCallForegroundActive", true, false)
    assertEquals(sync or mic, service!!.get().foregroundServiceType)
    js("AppConfig", "setCallForegroundActive", false, false)
    assertEquals(sync, service!!.get().foregroundServiceType)

    val mark = hs("ta", "GET", "sync?timeout=0").getString("next_batch")
    val decline = n.actions.map { it.actionIntent }.single { shadowOf(it).isBroadcast }
    assertEquals("com.zenrimex.chat.CALL_DECLINE", shadowOf(decline).savedIntent.action)
    decline.send()
    idle()
    assertNull(callNotification())
    var reject: JSONObject? = null
    waitFor {
      val events = hs("ta", "GET", "sync?since=$mark&timeout=0").getJSONObject("rooms").getJSONObject("join")
        .optJSONObject("!r6:local")?.getJSONObject("timeline")?.getJSONArray("events")
      reject = events?.optJSONObject(0)
      reject != null
    }
    assertEquals("m.call.reject", reject!!.getString("type"))
    assertEquals("@bob:local", reject!!.getString("sender"))
    val content = reject!!.getJSONObject("content")
    assertEquals("c6", content.getString("call_id"))
    assertTrue(content.has("version") && content.getString("party_id").isNotEmpty())
  }

  @Test
  fun job7_bootAndRestartBringSyncBack() {
    val actions = listOf(
      Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
      "android.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED,
    )
    app.sendBroadcast(Intent(actions[0]))
    idle()
    assertNull(shadowOf(app).nextStartedService) // без сессии не стартует
    startSync()
    for (action in actions) {
      app.sendBroadcast(Intent(action))
      idle()
      assertEquals(action, MatrixSyncService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }
    // Система убила сервис с сохранённой сессией — SyncRestartReceiver поднимает его снова.
    service!!.destroy()
    service = null
    idle()
    assertEquals(MatrixSyncService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
  }

  @Test
  fun job19_messageSoundsAndUnknownBeepRefused() {
    val beeps = js("AppConfig", "getMessageBeeps").value as JavaOnlyMap
    val options = (beeps.entries["options"] as JavaOnlyArray).items.map { (it as JavaOnlyMap).entries["n"] }
    assertEquals(listOf(1, 4, 5, 6, 7, 8), options)
    assertEquals(6, beeps.entries["selected"])
    assertEquals(true, js("AppConfig", "setMessageBeep", 5).value)
    assertEquals(false, js("AppConfig", "setMessageBeep", 3).value)
    assertEquals(5, (js("AppConfig", "getMessageBeeps").value as JavaOnlyMap).entries["selected"])
    assertEquals(false, js("AppConfig", "playMessageBeep", 3).value)
    assertEquals("android.resource://com.zenrimex.chat/${R.raw.msg_beep_5}", MatrixSyncService.beepUri(app, 5).toString())

    assertEquals(7, (js("AppConfig", "getNotificationSoundOptions").value as JavaOnlyArray).size())
    assertEquals(0, js("AppConfig", "getRoomNotificationSound", "!r19:local").value)
    js("AppConfig", "setRoomNotificationSound", "!r19:local", 3)
    assertEquals(3, js("AppConfig", "getRoomNotificationSound", "!r19:local").value)
  }

  @Test
  fun firstSyncAndOwnMessagesNotifyNothing() {
    hs("ta", "PUT", "rooms/${enc("!old:local")}/send/m.room.message/${++txn}", """{"body":"before"}""")
    startSync()
    send("tb", "!own:local", "send/m.room.message/${++txn}", """{"body":"mine"}""")
    send("ta", "!new:local", "send/m.room.message/${++txn}", """{"body":"new"}""")
    assertNull(notifications.getNotification("!old:local".hashCode()))
    assertNull(notifications.getNotification("!own:local".hashCode()))
    assertNotNull(notifications.getNotification("!new:local".hashCode()))
  }

  @Test
  fun noNotificationWhileAppInFront() {
    startSync()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    send("ta", "!front:local", "send/m.room.message/${++txn}", """{"body":"hi"}""")
    assertNull(notifications.getNotification("!front:local".hashCode()))
    activity.pause().stop().destroy()
    send("ta", "!front:local", "send/m.room.message/${++txn}", """{"body":"hi"}""")
    assertNotNull(notifications.getNotification("!front:local".hashCode()))
  }

  @Test
  fun ringingStopsOnlyForItsCall() {
    startSync()
    invite("!call:local", "c1")
    js("AppConfig", "stopNativeRinging", "other")
    send("ta", "!call:local", "send/m.call.hangup/${++txn}", """{"call_id":"other"}""")
    assertNotNull(callNotification())
    send("ta", "!call:local", "send/m.call.hangup/${++txn}", """{"call_id":"c1"}""")
    assertNull(callNotification())
    for (type in listOf("m.call.answer", "m.call.reject")) {
      invite("!call:local", type)
      send("ta", "!call:local", "send/$type/${++txn}", """{"call_id":"$type"}""")
      assertNull(type, callNotification())
    }
    invite("!call:local", "c2")
    js("AppConfig", "stopNativeRinging", "") // пустой: любой звонок
    assertNull(callNotification())
  }

  // Старт из JS; сервис создаётся так, как его запустил бы Android. Ждём первый sync.
  private fun startSync() {
    assertEquals(true, js("AppConfig", "startForegroundSync", "http://127.0.0.1:$port", "tb", "@bob:local").value)
    val intent = shadowOf(app).nextStartedService
    service = Robolectric.buildService(MatrixSyncService::class.java, intent).create().startCommand(0, 1)
    waitFor { since() != null }
    idle()
  }

  private fun invite(roomId: String, callId: String) {
    send("ta", roomId, "send/m.call.invite/${++txn}", """{"call_id":"$callId","version":"1","lifetime":60000}""")
    assertNotNull(callNotification())
  }

  private fun callNotification() = notifications.allNotifications.firstOrNull { it.category == Notification.CATEGORY_CALL }

  private fun since() = app.getSharedPreferences("mx_sync", 0).getString("since", null)

  // Событие от имени токена; ждём, пока сервис его получит и обработает.
  private fun send(token: String, roomId: String, what: String, content: String) {
    val before = since()
    hs(token, "PUT", "rooms/${enc(roomId)}/$what", content)
    waitFor { since() != before }
    idle()
  }

  companion object {
    const val DICT = """{"ru":{"anywhere":[],"start":[],"whole":[],"prefixes":[]},"en":{"anywhere":[],"start":[],"whole":["darn"]}}"""
    private var port = 0
    private lateinit var server: Process

    @BeforeClass
    @JvmStatic
    fun startHomeServer() {
      port = ServerSocket(0).use { it.localPort }
      val java = File(System.getProperty("java.home"), "bin/java").path
      server = ProcessBuilder(java, "stubs/homeserver/HomeServer.java", "$port", "ta=@alice:local", "tb=@bob:local")
        .redirectErrorStream(true).start()
      assertTrue(server.inputStream.bufferedReader().readLine()!!.startsWith("listening"))
    }

    @AfterClass
    @JvmStatic
    fun stopHomeServer() {
      server.destroy()
    }

    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    fun hs(token: String, method: String, path: String, body: String? = null): JSONObject {
      val c = URL("http://127.0.0.1:$port/_matrix/client/v3/$path").openConnection() as HttpURLConnection
      c.requestMethod = method
      c.setRequestProperty("Authorization", "Bearer $token")
      if (body != null) {
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
      }
      return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(done: () -> Boolean) {
      val end = System.currentTimeMillis() + 10_000
      while (true) {
        idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
      }
    }
  }
}
