package androidx.camera.core

import java.nio.ByteBuffer

/** Stand-in for CameraX's ImageProxy: one frame, its luminance plane first. */
interface ImageProxy : AutoCloseable {
  val width: Int
  val height: Int
  val planes: Array<PlaneProxy>

  override fun close()

  /** Stand-in for CameraX's ImageProxy.PlaneProxy. */
  interface PlaneProxy {
    val buffer: ByteBuffer
    val rowStride: Int
  }
}
