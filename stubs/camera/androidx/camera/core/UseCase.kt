package androidx.camera.core

import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/** Stand-in for CameraX's UseCase: something bound to the camera that gets its frames. */
abstract class UseCase {
  internal abstract fun onFrame(frame: Frame)
}

/** One camera frame: its luminance plane (row stride = width) and the frame as JPEG. */
internal class Frame(val width: Int, val height: Int, val luma: ByteArray, val jpeg: ByteArray) {
  companion object {
    /** The frame that the image file named by the system property `camera.frames` shows, or null
     *  when none is set: the stand-in camera then delivers no frames. */
    fun fromSetting(): Frame? {
      val path = System.getProperty("camera.frames") ?: return null
      val bitmap = BitmapFactory.decodeFile(path) ?: return null
      val pixels = IntArray(bitmap.width * bitmap.height)
      bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
      val luma = ByteArray(pixels.size) {
        val p = pixels[it]
        ((299 * (p shr 16 and 0xff) + 587 * (p shr 8 and 0xff) + 114 * (p and 0xff)) / 1000).toByte()
      }
      val jpeg = ByteArrayOutputStream()
      bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, jpeg)
      return Frame(bitmap.width, bitmap.height, luma, jpeg.toByteArray())
    }
  }
}
