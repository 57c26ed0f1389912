/*
 * Runs MatrixSyncService against a homeserver process started once per class, where token ta acts
 * as alice and tb as bob, the app's user. Each test starts sync through AppConfig as JS would and
 * then builds the service from the intent the app asked Android to start. post() writes an event
 * to the server, and send() also waits until the service's saved since token changes, which marks
 * that a sync was handled. Notifications, sounds and service starts are then read from Robolectric
 * shadows, and hs() also reads the server directly.
 */
package com.zenrimex.chat

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaPlayer
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import host.Phone
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer

/** MatrixSyncService against the stand-in homeserver: bob uses the app, alice writes to him. */
@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication
  private val nm get() = app.getSystemService(NotificationManager::class.java)!!
  private val notifications get() = shadowOf(nm)
  /**
   * Set by startSync and cleared by destroyService; stopService destroys it if a test leaves it
   * running.
   */
  private var service: ServiceController<MatrixSyncService>? = null
  private var txn = 0
  /**
   * Every MediaPlayer created during the test, gathered by the create listener set before each
   * test, so playing() can tell whether any sound is still on.
   */
  private val players = mutableListOf<MediaPlayer>()
  private fun playing() = players.any { it.isPlaying }

  private fun cfg(method: String, vararg args: Any?) = js("AppConfig", method, *args).value

  @Before
  fun appInBackground() {
    // Activity из других тестов остаётся в AppForeground, пока её не соберёт GC.
    val end = System.currentTimeMillis() + 5_000
    while (AppForeground.isForeground() && System.currentTimeMillis() < end) System.gc()
    // These tests need the app in the background, because a notification is shown only then (see
    // noNotificationWhileAppInFront).
    assertFalse(AppForeground.isForeground())
    Phone.setUp(app)
    ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
  }

  @After
  fun stopService() {
    service?.destroy()
  }

  @Test
  fun messageNotificationsWithMaskSoundAndTap() {
    cfg("setProfanityFilter", true, DICT)
    cfg("setRoomNotificationSound", "!r5:local", 2) // второй сигнал: msg_beep_4
    startSync()
    send("ta", "!r5:local", "m.room.name", """{"name":"Дача"}""")
    send("ta", "!r5:local", "m.room.message", """{"msgtype":"m.text","body":"darn it"}""")

    // A message notification uses the room id's hashCode as its id, so each room has one
    // notification.
    val n = notifications.getNotification("!r5:local".hashCode())
    assertEquals("Дача", n.extras.getString(Notification.EXTRA_TITLE))
    // DICT blocks "darn" as a whole word, so its four letters become four stars.
    assertEquals("**** it", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    // The room's sound is carried by the notification's channel, so the channel's sound is what
    // gets compared.
    assertEquals(MatrixSyncService.beepUri(app, 4), nm.getNotificationChannel(n.channelId).sound)
    val tap = shadowOf(n.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, tap.component?.className)
    // Tapping opens MainActivity with the room id and the title that the m.room.name event set.
    assertEquals(listOf("!r5:local", "Дача"), listOf("roomId", "roomTitle").map(tap::getStringExtra))
    cfg("cancelRoomNotification", "!r5:local")
    assertNull(notifications.getNotification("!r5:local".hashCode()))

    // Stopping from JS ends the session, which the check after startFromPrefs depends on.
    assertEquals(true, cfg("stopForegroundSync"))
    assertEquals(SERVICE, shadowOf(app).nextStoppedService.component?.className)
    destroyService()
    MatrixSyncService.startFromPrefs(app)
    assertNull(shadowOf(app).nextStartedService) // сессия забыта: ни рестарта, ни старта
  }

  @Test
  fun incomingCallRingsAndDeclineSendsReject() {
    startSync()
    invite("c6")
    val n = callNotification()!!
    assertTrue(playing())
    // Exactly one action opens an activity (answer) and exactly one sends a broadcast (decline);
    // single() fails if that changes.
    val answer = n.actions.map { shadowOf(it.actionIntent) }.single { it.isActivity }.savedIntent
    assertEquals(MainActivity::class.java.name, answer.component?.className)
    val extras = listOf("answerCallId", "callRoomId", "callerName", "callSource")
    assertEquals(listOf("c6", ROOM, "@alice:local", "button"), extras.map(answer::getStringExtra))
    val full = shadowOf(n.fullScreenIntent).savedIntent
    assertEquals("c6", full.getStringExtra("answerCallId"))
    // The full-screen intent answers the same call but must not report the button as its source.
    assertNotEquals("button", full.getStringExtra("callSource"))

    val sync = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
    val mic = sync or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    // Each pair gives the two arguments of setCallForegroundActive: true,true makes
    // DATA_SYNC|MICROPHONE|CAMERA, true,false makes DATA_SYNC|MICROPHONE, and false,false falls
    // back to DATA_SYNC.
    for ((args, type) in listOf(true to true to (mic or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA),
        true to false to mic, false to false to sync)) {
      cfg("setCallForegroundActive", args.first, args.second)
      assertEquals(type, service!!.get().foregroundServiceType)
    }

    // next_batch taken before declining marks where to look for bob's reject afterwards.
    val mark = hs("ta", "GET", "sync?timeout=0").getString("next_batch")
    val decline = n.actions.map { it.actionIntent }.single { shadowOf(it).isBroadcast }
    assertEquals("com.zenrimex.chat.CALL_DECLINE", shadowOf(decline).savedIntent.action)
    decline.send()
    // Idling runs the decline receiver, which must drop the call notification and stop the
    // ringtone.
    idle()
    assertNull(callNotification())
    assertFalse(playing())
    var reject: JSONObject? = null
    // The reject may reach the server later, so the loop polls until the room's first new timeline
    // event shows up.
    waitFor {
      reject = hs("ta", "GET", "sync?since=$mark&timeout=0").getJSONObject("rooms").getJSONObject("join")
        .optJSONObject(ROOM)?.getJSONObject("timeline")?.getJSONArray("events")?.getJSONObject(0)
      reject != null
    }
    assertEquals(listOf("m.call.reject", "@bob:local"), listOf("type", "sender").map(reject!!::getString))
    val content = reject!!.getJSONObject("content")
    assertEquals("c6", content.getString("call_id"))
    // Only that version exists and party_id is non-empty is checked, not their values.
    assertTrue(content.has("version") && content.getString("party_id").isNotEmpty())
  }

  @Test
  fun bootAndRestartBringSyncBack() {
    val actions = listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
      "android.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED)
    app.sendBroadcast(Intent(actions[0]))
    idle()
    // The first boot broadcast arrives before any session is saved, so nothing may start.
    assertNull(shadowOf(app).nextStartedService) // без сессии не стартует
    startSync()
    for (action in actions) {
      app.sendBroadcast(Intent(action))
      idle()
      // The action is the assertion message, so a failure names the broadcast that started
      // nothing.
      assertEquals(action, SERVICE, shadowOf(app).nextStartedService?.component?.className)
    }
    // Система убила сервис с сохранённой сессией — SyncRestartReceiver поднимает его снова.
    destroyService()
    assertEquals(SERVICE, shadowOf(app).nextStartedService?.component?.className)
  }

  @Test
  fun messageSoundsAndUnknownBeepRefused() {
    fun beeps() = (cfg("getMessageBeeps") as JavaOnlyMap).entries
    val options = (beeps()["options"] as JavaOnlyArray).items.map { (it as JavaOnlyMap).entries["n"] }
    // The offered beeps are 1 and 4 to 8, and 6 is selected before anything is set.
    assertEquals(listOf(1, 4, 5, 6, 7, 8), options)
    assertEquals(6, beeps()["selected"])
    // Beep 3 is not offered, so setting it is refused and the selection stays 5.
    assertEquals(listOf(true, false), listOf(5, 3).map { cfg("setMessageBeep", it) })
    assertEquals(5, beeps()["selected"])
    assertEquals(listOf(true, false), listOf(5, 3).map { cfg("playMessageBeep", it) })
    assertTrue(playing())
    assertEquals("android.resource://com.zenrimex.chat/${R.raw.msg_beep_5}", MatrixSyncService.beepUri(app, 5).toString())

    assertEquals(7, (cfg("getNotificationSoundOptions") as JavaOnlyArray).size())
    // A room with no choice of its own reads 0.
    assertEquals(0, cfg("getRoomNotificationSound", ROOM))
    cfg("setRoomNotificationSound", ROOM, 3)
    assertEquals(3, cfg("getRoomNotificationSound", ROOM))
  }

  @Test
  fun firstSyncAndOwnMessagesNotifyNothing() {
    // Posted before sync starts, so the first sync sees it as history and must not notify.
    post("ta", "!old:local", "m.room.message", """{"body":"before"}""")
    startSync()
    // Sent as bob himself, so the service must not notify about his own message.
    send("tb", "!own:local", "m.room.message", """{"body":"mine"}""")
    send("ta", "!new:local", "m.room.message", """{"body":"new"}""")
    assertNull(notifications.getNotification("!old:local".hashCode()))
    assertNull(notifications.getNotification("!own:local".hashCode()))
    assertNotNull(notifications.getNotification("!new:local".hashCode()))
  }

  @Test
  fun noNotificationWhileAppInFront() {
    startSync()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    send("ta", ROOM, "m.room.message", """{"body":"hi"}""")
    // While MainActivity is in front, the message shows no notification; once the activity is
    // destroyed, the same message does.
    assertNull(notifications.getNotification(ROOM.hashCode()))
    activity.pause().stop().destroy()
    send("ta", ROOM, "m.room.message", """{"body":"hi"}""")
    assertNotNull(notifications.getNotification(ROOM.hashCode()))
  }

  @Test
  fun ringingStopsOnlyForItsCall() {
    startSync()
    invite("c1")
    cfg("stopNativeRinging", "other")
    send("ta", ROOM, "m.call.hangup", """{"call_id":"other"}""")
    // A stop or hangup for another call id leaves this call ringing.
    assertNotNull(callNotification())
    send("ta", ROOM, "m.call.hangup", """{"call_id":"c1"}""")
    assertNull(callNotification())
    for (type in listOf("m.call.answer", "m.call.reject")) {
      // The event type doubles as the call id, so answer and reject each end their own call.
      invite(type)
      send("ta", ROOM, type, """{"call_id":"$type"}""")
      assertNull(type, callNotification())
    }
    invite("c3") // «Ответить» открывает MainActivity, и звонок стихает
    val answer = callNotification()!!.actions.map { shadowOf(it.actionIntent) }.single { it.isActivity }.savedIntent
    Robolectric.buildActivity(MainActivity::class.java, answer).setup().pause().stop().destroy()
    assertNull(callNotification())
    invite("c2")
    cfg("stopNativeRinging", "") // пустой: любой звонок
    assertNull(callNotification())
  }

  // Старт из JS; сервис создаётся так, как его запустил бы Android. Ждём первый sync.
  private fun startSync() {
    // The service gets the server's base URL plus bob's token and user id.
    assertEquals(true, cfg("startForegroundSync", "http://127.0.0.1:$port", "tb", "@bob:local"))
    val intent = shadowOf(app).nextStartedService
    // Robolectric only records the start request, so the service is built from that very intent,
    // created and then given its start command, in the order Android uses.
    service = Robolectric.buildService(MatrixSyncService::class.java, intent).create().startCommand(0, 1)
    // The first completed sync saves a since token; events sent before then would count as
    // history.
    waitFor { since() != null }
  }

  private fun destroyService() {
    service!!.destroy()
    service = null
    // Idling lets main-thread work queued by the teardown run before the test checks started
    // services.
    idle()
  }

  private fun invite(callId: String) {
    send("ta", ROOM, "m.call.invite", """{"call_id":"$callId","version":"1","lifetime":60000}""")
    assertNotNull(callNotification())
  }

  /**
   * The call notification is found by its category, not by an id.
   */
  private fun callNotification() = notifications.allNotifications.firstOrNull { it.category == Notification.CATEGORY_CALL }

  private fun since() = app.getSharedPreferences("mx_sync", 0).getString("since", null)

  private fun post(token: String, roomId: String, type: String, content: String) {
    // A room name is put as a state event; every other event is sent with a fresh transaction id.
    val what = if (type == "m.room.name") "state/$type" else "send/$type/${++txn}"
    // Room ids contain "!" and ":", so they are URL-encoded in the path.
    hs(token, "PUT", "rooms/${URLEncoder.encode(roomId, "UTF-8")}/$what", content)
  }

  // Событие от имени токена; ждём, пока сервис его получит и обработает.
  private fun send(token: String, roomId: String, type: String, content: String) {
    val before = since()
    post(token, roomId, type, content)
    // The wait ends at the first change of the saved since token after posting.
    waitFor { since() != before }
  }

  companion object {
    const val SERVICE = "com.zenrimex.chat.MatrixSyncService"
    const val ROOM = "!room:local"
    /**
     * Only "darn" as a whole English word is blocked; every Russian list is empty.
     */
    const val DICT = """{"ru":{"anywhere":[],"start":[],"whole":[],"prefixes":[]},"en":{"anywhere":[],"start":[],"whole":["darn"]}}"""
    private var port = 0
    private lateinit var server: Process

    @BeforeClass
    @JvmStatic
    fun startHomeServer() {
      // A free port is found by opening and closing a socket, then handed to the server.
      port = ServerSocket(0).use { it.localPort }
      val java = File(System.getProperty("java.home"), "bin/java").path
      // Runs the server's Java source with the JVM that runs the tests, mapping token ta to alice
      // and tb to bob.
      server = ProcessBuilder(java, "stubs/homeserver/HomeServer.java", "$port", "ta=@alice:local", "tb=@bob:local")
        .redirectErrorStream(true).start()
      // Blocks until the server's first line, which must start with "listening", so no request is
      // sent before it accepts connections.
      assertTrue(server.inputStream.bufferedReader().readLine()!!.startsWith("listening"))
    }

    @AfterClass
    @JvmStatic
    fun stopHomeServer() {
      server.destroy()
    }

    fun hs(token: String, method: String, path: String, body: String? = null): JSONObject {
      // Calls a client API path as the given token and parses the reply as JSON; reading the input
      // stream throws on an error status, which fails the test.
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

    // До 10 с; главный поток прокручивается и после успеха, чтобы обработка дошла до конца.
    fun waitFor(done: () -> Boolean) {
      val end = System.currentTimeMillis() + 10_000
      while (!done()) {
        // The deadline is checked before each sleep, so a timeout fails the test instead of
        // hanging it.
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
        idle()
      }
      idle()
    }
  }
}
