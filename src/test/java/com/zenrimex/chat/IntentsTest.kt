/*
 * Robolectric tests for what MainActivity keeps from its launch or new intents and hands to JS
 * through the AppConfig module. That covers a chat to open, an answered call with its lock-screen
 * flags, shared files, and screenshot events. Each pending value is read through a
 * getAndClearPending call and must come back null on a second read. The screenshot tests trigger
 * the activity's registered capture observer by reflection and check the events sent to JS.
 */
package com.zenrimex.chat

import android.app.Activity
import android.app.IScreenCaptureObserver
import android.content.Intent
import android.content.Intent.EXTRA_STREAM
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns.DISPLAY_NAME
import android.provider.OpenableColumns.SIZE
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField

/** What reaches MainActivity by intent, and how JS picks it up. */
@RunWith(RobolectricTestRunner::class)
class IntentsTest {
  /**
   * setup() runs the activity through create, start and resume with the given intent.
   */
  private fun launch(intent: Intent = Intent()) =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

  /**
   * Appends what to getAndClearPending, so pending("Chat") calls getAndClearPendingChat.
   */
  private fun pending(what: String) = js("AppConfig", "getAndClearPending$what").value as String?

  private fun call(source: String) = Intent().putExtra("answerCallId", "c1")
    .putExtra("callRoomId", "!r").putExtra("callSource", source).putExtra("callerName", "Ann")

  @Test
  fun chatFromANewIntentIsPendingOnce() {
    launch().newIntent(Intent().putExtra("roomId", "!r").putExtra("roomTitle", "Room"))
    assertEquals("""{"roomId":"!r","title":"Room"}""", pending("Chat"))
    assertNull(pending("Chat"))
  }

  @Test
  fun answeredCallShowsOverTheLockScreenUntilJsClearsIt() {
    val activity = shadowOf(launch(call("button")).get())
    assertTrue(activity.showWhenLocked && activity.turnScreenOn)
    // Call holds only the IDs, while CallHint also carries callerName; each can be read once.
    assertEquals("""{"callId":"c1","roomId":"!r"}""", pending("Call"))
    assertEquals("""{"callId":"c1","roomId":"!r","callerName":"Ann"}""", pending("CallHint"))
    assertNull(pending("Call") ?: pending("CallHint"))
    assertEquals(true, js("AppConfig", "clearCallLockscreen").value)
    assertFalse(activity.showWhenLocked || activity.turnScreenOn)
  }

  @Test
  fun callOpenedOtherThanByTheButtonLeavesOnlyTheHint() {
    launch(call("fullscreen"))
    // A call opened from the full-screen intent leaves no pending Call, only the hint.
    assertNull(pending("Call"))
    assertNotNull(pending("CallHint"))
  }

  @Test
  fun sharedStreamsWithTextArePendingOnceWithTheirFiles() {
    provide("files", "image/png", mapOf(DISPLAY_NAME to "a.png", SIZE to 7L))
    val uris = arrayListOf(Uri.parse("content://files/1"), Uri.parse("content://files/2"))
    launch(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
      .putParcelableArrayListExtra(EXTRA_STREAM, uris).putExtra(Intent.EXTRA_TEXT, "look"))
    val share = JSONObject(pending("Share")!!)
    assertEquals("look image/*", share.getString("text") + " " + share.getString("mimeType"))
    val files = share.getJSONArray("files")
    // Each file's expected JSON. org.json writes '/' as '\/', so the replace lets the plain URIs
    // compare.
    assertEquals(uris.map { """{"uri":"$it","name":"a.png","mimeType":"image/png","size":7}""" },
      List(files.length()) { files.getJSONObject(it).toString().replace("\\/", "/") })
    assertNull(pending("Share"))
  }

  @Test
  fun sharedStreamNoProviderKnowsHasNoNameOrSize() {
    launch(Intent(Intent.ACTION_SEND).setType("image/jpeg")
      .putExtra(EXTRA_STREAM, Uri.parse("content://gone/1")))
    val file = JSONObject(pending("Share")!!).getJSONArray("files").getJSONObject(0)
    // A provider nobody registered gives an empty name and size -1, which is why two spaces
    // separate the URI and -1.
    assertEquals("content://gone/1  -1", "${file["uri"]} ${file["name"]} ${file["size"]}")
  }

  @Test
  fun screenshotGuardTellsJsTheRoomOfEachCaptureWhileOn() {
    val activity = launch().get()
    assertEquals(true, js("AppConfig", "setChatScreenshotGuard", true, "!r").value)
    capture(activity)
    js("AppConfig", "setChatScreenshotGuard", false, "!r")
    capture(activity)
    // The second capture happens after the guard is turned off, so exactly one event, for room !r,
    // reaches JS.
    assertEquals(listOf("AppScreenshotTaken" to "!r"), host.reactContext.jsEvents.toList())
  }

  @Test
  fun screenshotGuardWithoutAnActivityGivesFalse() {
    assertEquals(false, js("AppConfig", "setChatScreenshotGuard", true, "!r").value)
  }

  /** What the system does on a screen capture: tells the activity's registered observer. */
  private fun capture(activity: Activity) {
    // Reads the private handler's observer by reflection and calls it as the system would on a
    // screen capture, then idles the main looper so posted work runs.
    getField<IScreenCaptureObserver>(getField(activity, "mScreenCaptureCallbackHandler"), "mObserver")
      .onScreenCaptured()
    shadowOf(Looper.getMainLooper()).idle()
  }
}
