/*
 * Calls the AppConfig native module through js(), as JS would, to check saving files to the
 * gallery and shrinking JPEG files, reading each promise's value or rejection. Phone.setUp(app)
 * runs before every test; jpeg() writes a test image into the cache directory, compress() passes
 * it to compressJpeg, and size() reads back only the dimensions of the file it returns.
 */
package com.zenrimex.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore.MediaColumns.IS_PENDING
import android.provider.MediaStore.MediaColumns.RELATIVE_PATH
import androidx.exifinterface.media.ExifInterface
import host.Phone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.random.Random

/** The gallery and compressJpeg. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
  private val media = "content://media/external_primary"

  @Before
  fun phone() = Phone.setUp(app)

  private fun save(kind: String, path: String) =
    js("AppConfig", "save${kind}ToGallery", path, if (kind == "Image") "image/jpeg" else "video/mp4", "a")

  @Test
  fun imageAndVideoLandPublishedInTheAppsAlbums() {
    val file = File(app.cacheDir, "a").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    val saved = listOf(save("Image", file.path).value, save("Video", "file://${file.path}").value)
    assertEquals(listOf("$media/images/media/1", "$media/video/media/2"), saved)
    for (uri in saved) {
      assertArrayEquals(byteArrayOf(1, 2, 3), app.contentResolver.openInputStream(Uri.parse(uri as String))!!.use { it.readBytes() })
    }
    // Each row joins its relative path and its pending flag, so "Pictures/А-Чат 0" means the image
    // sits under Pictures/А-Чат with IS_PENDING 0, that is, published.
    assertEquals(listOf("Pictures/А-Чат 0", "Movies/А-Чат 0"), saved.map { uri ->
      app.contentResolver.query(Uri.parse(uri as String), arrayOf(RELATIVE_PATH, IS_PENDING), null, null)!!
        .use { it.moveToFirst(); "${it.getString(0)} ${it.getInt(1)}" }
    })
  }

  @Test
  fun galleryRejectsAMissingFile() =
    assertTrue(save("Image", "/nope.jpg").rejection!!.startsWith("gallery_save_failed:"))

  private fun jpeg(width: Int, height: Int, noise: Boolean = false): String {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val random = Random(1)
    // Random(1) gives the same noise on every run and the top byte makes every pixel opaque; noise
    // keeps the JPEG large, which the byte-limit tests rely on.
    if (noise) bitmap.setPixels(IntArray(width * height) { random.nextInt() or (0xff shl 24) }, 0, width, 0, 0, width, height)
    val file = File(app.cacheDir, "in.jpg")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return file.path
  }

  private fun compress(path: String, maxSide: Int, maxBytes: Int) =
    js("AppConfig", "compressJpeg", path, maxSide, maxBytes)

  private fun size(path: String) = BitmapFactory.Options().apply {
    inJustDecodeBounds = true
    BitmapFactory.decodeFile(path, this)
  }.let { it.outWidth to it.outHeight }

  @Test
  fun compressJpegTurnsByExifAndFitsTheLongSide() {
    val path = jpeg(1500, 1000)
    ExifInterface(path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
    // Orientation 90 turns the 1500x1000 image upright to 1000x1500; fitting the long side to 400
    // scales by 400/1500, so the width of 266.67 comes out as 266.
    assertEquals(266 to 400, size(compress(path, 400, 1_000_000).value as String))
  }

  @Test
  fun compressJpegShrinksTheSideUntilTheBytesFit() {
    val out = compress(jpeg(800, 800, noise = true), 800, 200_000).value as String
    assertTrue(File(out).length() <= 200_000)
    // The side came down from 800 to 600 before the output fit within 200 000 bytes.
    assertEquals(600 to 600, size(out))
  }

  @Test
  fun compressJpegRejectsWhatNoSideFits() =
    assertEquals("compress_failed: не удалось ужать", compress(jpeg(800, 800, noise = true), 800, 1_000).rejection)

  @Test
  fun compressJpegRejectsAFileThatIsNoImage() {
    val path = File(app.cacheDir, "t.jpg").apply { writeText("text") }.path
    assertEquals("compress_failed: не картинка", compress(path, 400, 1_000_000).rejection)
  }
}
