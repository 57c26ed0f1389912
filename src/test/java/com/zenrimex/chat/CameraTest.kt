/*
 * Robolectric tests that start the QR scanner and the circle recorder through native module calls,
 * feed the camera a PNG named by the camera.frames system property, and wait on the returned
 * promises. Before each test a QR image is drawn and the camera permission is granted; after each
 * test the property is removed. Helpers start the activity the module launched, pump the main
 * looper until a condition holds or 10 s pass, tap on-screen labels, and record until the cache
 * directory holds a non-empty file.
 */
package com.zenrimex.chat

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.ReactHost
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraTest {
  private val app get() = RuntimeEnvironment.getApplication()

  @Before
  fun camera() {
    // The camera's frames: a QR code image made here.
    val m = QRCodeWriter().encode("https://chat.example/join/g42", BarcodeFormat.QR_CODE, 300, 300)
    val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
    // Row-major fill of 300 × 300 = 90000 pixels: index i is column i % 300 and row i / 300, black
    // where the QR matrix bit is set.
    bmp.setPixels(IntArray(90_000) { if (m[it % 300, it / 300]) Color.BLACK else Color.WHITE }, 0, 300, 0, 0, 300, 300)
    val png = File.createTempFile("frames", ".png").apply { deleteOnExit() }
    png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Tests that need other frames overwrite this property; noCamera removes it after each test.
    System.setProperty("camera.frames", png.path)
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
  }

  @After
  fun noCamera() {
    System.clearProperty("camera.frames")
  }

  /** The activity the module started, built by Robolectric. */
  private fun <T : Activity> started(c: Class<T>): T =
    Robolectric.buildActivity(c, shadowOf(app).nextStartedActivity).setup().get()

  /**
   * Polls every 10 ms, idling the main looper each time so main-executor callbacks run, and fails
   * with the given name after 10 s.
   */
  private fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
      shadowOf(Looper.getMainLooper()).idle()
      check(System.currentTimeMillis() < end) { "no $what within 10 s" }
      Thread.sleep(10)
    }
  }

  private fun result(p: ReactHost.JsPromise): Any? {
    // Repeats p.await(0) until it returns true, then reads the promise's value.
    waitFor("result") { p.await(0) }
    return p.value
  }

  private fun Activity.click(label: String) {
    // Depth-first search from the decor view for the first TextView whose text equals the label;
    // the !! fails the test if none is found.
    fun find(v: View): View? = if (v is TextView && v.text == label) v
      else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    find(window.decorView)!!.performClick()
  }

  /** Records until the file has frames, then taps «Стоп»; returns the promise's path. */
  private fun Activity.recordAndStop(p: ReactHost.JsPromise): String {
    // A non-empty file in cacheDir shows frames were written before stopping.
    waitFor("frames") { cacheDir.listFiles()!!.any { it.length() > 0 } }
    click("Стоп")
    val path = result(p) as String
    assertTrue(File(path).length() > 0)
    return path
  }

  @Test
  fun qrScanReturnsTheCodesText() {
    val p = host.callNativeModule("AppConfig", "scanQr")
    started(QrScannerActivity::class.java)
    assertEquals("https://chat.example/join/g42", result(p))
  }

  @Test
  fun scannerLeftInTheBackgroundRestartsItsCameraOnReturn() {
    val qr = System.getProperty("camera.frames")
    // Blank white frames come first, so the scanner finds no code before it goes to the
    // background.
    val blank = File.createTempFile("blank", ".png").apply { deleteOnExit() }
    val white = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    blank.outputStream().use { white.compress(Bitmap.CompressFormat.PNG, 100, it) }
    System.setProperty("camera.frames", blank.path)
    val p = host.callNativeModule("AppConfig", "scanQr")
    val c = Robolectric.buildActivity(QrScannerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    // The scanner is paused and stopped, and it restarts and resumes only after the frames switch
    // back to the QR image.
    c.pause().stop()
    // Back in front, the camera starts again and shows the code now in view.
    System.setProperty("camera.frames", qr)
    c.restart().resume()
    assertEquals("https://chat.example/join/g42", result(p))
  }

  @Test
  fun circleVideoWithAutostartReturnsTheRecordedFile() {
    // The test never taps «Запись», so recording has to begin on its own once the camera is bound.
    val p = host.callNativeModule("AppConfig", "recordCircleVideo", true)
    val a = started(CircleRecorderActivity::class.java)
    val path = a.recordAndStop(p)
    assertTrue(path.startsWith(a.cacheDir.path))
  }

  @Test
  fun liveAvatarReturnsTheRecordedFile() {
    val p = host.callNativeModule("LiveAvatar", "recordAvatarVideo")
    val a = started(CircleRecorderActivity::class.java)
    // Here recording starts only by tapping «Запись».
    a.click("Запись")
    a.recordAndStop(p)
  }

  @Test
  fun recorderInTheBackgroundGetsNoFrames() {
    host.callNativeModule("AppConfig", "recordCircleVideo", true)
    val c = Robolectric.buildActivity(CircleRecorderActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    val dir = c.get().cacheDir
    waitFor("frames") { dir.listFiles()!!.any { it.length() > 0 } }
    // After stop, the total cache size is measured twice, 300 ms apart, and equal sizes mean no
    // frames were written in the background. The first 200 ms sleep lets any write in flight
    // finish.
    c.pause().stop()
    Thread.sleep(200)
    val size = dir.listFiles()!!.sumOf { it.length() }
    Thread.sleep(300)
    assertEquals(size, dir.listFiles()!!.sumOf { it.length() })
    c.destroy()
  }

  @Test
  fun cancelResolvesNullOnce() {
    val p = host.callNativeModule("AppConfig", "recordCircleVideo", true)
    val c = Robolectric.buildActivity(CircleRecorderActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    c.get().click("Отмена")
    assertNull(result(p))
    // A later request is not answered by the closing of the cancelled recorder.
    val next = host.callNativeModule("AppConfig", "recordCircleVideo", false)
    c.destroy()
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(next.await(0))
  }

  @Test
  fun withoutCameraPermissionScannerAndRecorderResolveNull() {
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
    val qr = host.callNativeModule("AppConfig", "scanQr")
    // Without the permission, each activity is already finishing after setup and resolves null.
    assertTrue(started(QrScannerActivity::class.java).isFinishing)
    assertNull(result(qr))
    val circle = host.callNativeModule("AppConfig", "recordCircleVideo", true)
    assertTrue(started(CircleRecorderActivity::class.java).isFinishing)
    assertNull(result(circle))
  }

  @Test
  fun avatarModeResolvesOnlyTheLiveAvatarPromise() {
    val circle = host.callNativeModule("AppConfig", "recordCircleVideo", false)
    // The circle recorder's start intent is taken and left unused, so the next started activity is
    // the avatar one.
    shadowOf(app).nextStartedActivity
    val avatar = host.callNativeModule("LiveAvatar", "recordAvatarVideo")
    started(CircleRecorderActivity::class.java).click("Отмена")
    assertNull(result(avatar))
    // The circle promise stays open because avatar mode delivers only to LiveAvatarModule.
    assertFalse(circle.await(0))
  }
}
