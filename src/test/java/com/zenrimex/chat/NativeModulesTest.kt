/*
 * Calls the AppConfig and AppContacts native modules through js(), as JS would, and checks what
 * each promise settles with. Where a result depends on the device, the test first sets that up
 * through Robolectric shadows (power exemption, available audio devices, network capabilities,
 * granted permissions, Settings.Secure) or registers a fake contacts provider with provide().
 */
package com.zenrimex.chat

import android.Manifest.permission.READ_CONTACTS
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.os.PowerManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContextBaseJavaModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

/** The native modules as JS calls them. */
@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
  /**
   * Word lists by language: the Russian entry blocks "кот" as a whole word and the English one
   * blocks words that start with "darn".
   */
  private val dict = """{"ru":{"anywhere":[],"start":[],"whole":["кот"],"prefixes":[]},
    "en":{"anywhere":[],"start":["darn"],"whole":[]}}"""

  private fun mask(on: Boolean): Any? {
    assertEquals(true, js("AppConfig", "setProfanityFilter", on, dict).value)
    // With the filter on, "Кот" matches the whole word regardless of case, "k0t" is caught as a
    // Latin look-alike of "кот" and "darnit" starts with "darn"; each becomes one star per
    // character, so "darnit" gives six.
    return js("AppConfig", "maskForNotification", "Кот, k0t darnit ok!").value
  }

  @Test
  fun profanityMaskHidesWordsAndTheirLatinLookAlikes() = assertEquals("***, *** ****** ok!", mask(true))

  @Test
  fun profanityMaskSwitchedOffLeavesTheText() = assertEquals("Кот, k0t darnit ok!", mask(false))

  /**
   * Null when the app started no activity; each call takes one started activity off the list, so
   * the final check sees only what came after.
   */
  private fun settingsOpened() = shadowOf(app).nextStartedActivity?.let { it.action + " " + it.dataString }

  @Test
  fun batteryOptimisationRequestOpensTheSystemDialogUntilExempt() {
    // While the app is not exempt, the request settles with false and opens the system dialog for
    // this package; once the shadow reports the exemption, it settles with true and opens nothing.
    assertEquals(false, js("AppConfig", "requestIgnoreBatteryOptimizations").value)
    assertEquals("${Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS} package:com.zenrimex.chat", settingsOpened())
    assertEquals(false, js("AppConfig", "isIgnoringBatteryOptimizations").value)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, js("AppConfig", "isIgnoringBatteryOptimizations").value)
    assertEquals(true, js("AppConfig", "requestIgnoreBatteryOptimizations").value)
    assertEquals(null, settingsOpened())
  }

  @Test
  fun fullScreenIntentIsAskedOfTheSystemAndItsSettingsOpen() {
    // The expected value is read from the platform itself, so the test holds whichever way
    // Robolectric answers.
    val allowed = app.getSystemService(NotificationManager::class.java)!!.canUseFullScreenIntent()
    assertEquals(allowed, js("AppConfig", "canUseFullScreenIntent").value)
    assertEquals(true, js("AppConfig", "openFullScreenIntentSettings").value)
    assertEquals("${Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT} package:com.zenrimex.chat", settingsOpened())
  }

  @Test
  fun connectedToneBeepsOnTheCallStream() {
    assertEquals(true, js("AppConfig", "playCallTone", "connected").value)
    val tone = ShadowToneGenerator.getPlayedTones().single()
    assertEquals(ToneGenerator.TONE_PROP_BEEP2 to Duration.ofMillis(400), tone.type() to tone.duration())
  }

  @Test
  fun unknownToneGivesFalseAndPlaysNothing() {
    // An unknown tone name settles with false rather than rejecting.
    assertEquals(false, js("AppConfig", "playCallTone", "ring").value)
    assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
  }

  private fun audio(vararg types: Int) = shadowOf(app.getSystemService(AudioManager::class.java))
    .setAvailableCommunicationDevices(types.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })

  private fun route(to: String?) =
    (if (to == null) js("AppConfig", "getAudioRoute") else js("AppConfig", "setAudioRoute", to)).value

  @Test
  fun audioRouteSwitchesToTheSpeakerAndClears() {
    audio(TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER)
    // A successful set is read back by the getter; clearing answers "cleared", after which the
    // getter reports "none".
    assertEquals(listOf("speaker", "speaker", "cleared", "none"),
      listOf(route("speaker"), route(null), route("clear"), route(null)))
  }

  @Test
  fun audioRoutePrefersAHeadset() {
    audio(TYPE_BUILTIN_SPEAKER, TYPE_WIRED_HEADSET)
    // With a wired headset available, asking for the speaker still leaves the route on the
    // headset.
    route("speaker")
    assertEquals("wired", route(null))
  }

  @Test
  fun audioRouteWithNoDeviceSaysSo() = assertEquals("no-device", route("earpiece"))

  @Test
  fun telemetryIsOffSoAnAnsweredCallLeavesNone() {
    // MainActivity is launched with an answerCallId extra, as from a call notification, yet the
    // telemetry buffer stays empty, serialised as "[]".
    Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("answerCallId", "c1")).setup()
    assertEquals("[]", js("AppConfig", "getAndClearNativeTelemetry").value)
  }

  @Test
  fun unmeteredNetworkFollowsTheActiveNetwork() {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    // The capabilities object stays shared with the shadow, so adding NOT_METERED to it afterwards
    // changes what the next call sees.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    assertEquals(false, js("AppConfig", "isUnmeteredNetwork").value)
    shadowOf(caps).addCapability(NET_CAPABILITY_NOT_METERED)
    assertEquals(true, js("AppConfig", "isUnmeteredNetwork").value)
  }

  @Test
  fun hmacSha256MatchesRfc4231Case2() = assertEquals(
    "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
    js("AppConfig", "hmacSha256", "Jefe", "what do ya want for nothing?").value)

  @Test
  fun appConfigConstantsNameThisBuild() {
    // Only these six keys are compared, so other constants do not affect the test.
    val constants = (host.nativeModules["AppConfig"] as ReactContextBaseJavaModule).getConstants()!!
    assertEquals(mapOf("brand" to "personal", "appDisplayName" to "А-Чат", "appVersion" to "0.4.53",
      "appVersionCode" to 881, "androidSdk" to 35, "isBeta" to false),
      constants.filterKeys { it in setOf("brand", "appDisplayName", "appVersion", "appVersionCode", "androidSdk", "isBeta") })
  }

  @Test
  fun contactsBridgeHashesValuesAndMarksTheDevice() {
    // Each entry becomes its SHA-256 in lowercase hex: the first is the digest of "abc", and the
    // null entry gives the digest of empty input.
    assertEquals("""["ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",""" +
      """"e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"]""",
      Arguments.show(js("AppContacts", "sha256Hex", listOf("abc", null)).value))
    // deviceMark depends on ANDROID_ID, so fixing that value fixes the expected mark.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc")
    assertEquals("1613977c39e22336cf33fda33236dc2ba7a9b2ddd1bb4f035c1ee2b692e3a941",
      js("AppContacts", "deviceMark").value)
  }

  @Test
  fun phoneNumbersNeedThePermission() =
    assertTrue(js("AppContacts", "readPhoneNumbers").rejection!!.startsWith("NO_PERMISSION:"))

  @Test
  fun phoneNumbersAreTheRowsThatHaveANumber() {
    shadowOf(app).grantPermissions(READ_CONTACTS)
    // The fake provider serves the phone table under its authority: Bob's number is blank and the
    // third row has no name column.
    provide(Phone.CONTENT_URI.authority!!, null, mapOf(Phone.DISPLAY_NAME to "Ann", Phone.NUMBER to "+1"),
      mapOf(Phone.DISPLAY_NAME to "Bob", Phone.NUMBER to " "), mapOf(Phone.NUMBER to "+2"))
    // The row with a blank number is dropped, and the missing name comes back as an empty string.
    assertEquals("""[{"name":"Ann","number":"+1"},{"name":"","number":"+2"}]""",
      Arguments.show(js("AppContacts", "readPhoneNumbers").value))
  }
}
