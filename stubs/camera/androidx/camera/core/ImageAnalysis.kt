/*
 * Unlike CameraX, this stub ignores the backpressure strategy, always dropping frames while one is
 * held, and gives each image only a luminance plane.
 */
package androidx.camera.core

import java.nio.ByteBuffer
import java.util.concurrent.Executor

/** Stand-in for CameraX's ImageAnalysis: hands each frame to the analyzer on its executor,
 *  dropping frames while the analyzer still holds one (keep-only-latest). */
class ImageAnalysis private constructor() : UseCase() {
  /** Stand-in for CameraX's ImageAnalysis.Analyzer. */
  fun interface Analyzer {
    fun analyze(image: ImageProxy)
  }

  private var executor: Executor? = null
  private var analyzer: Analyzer? = null
  @Volatile private var inFlight = false

  fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
    this.executor = executor
    this.analyzer = analyzer
  }

  override fun onFrame(frame: Frame) {
    val analyzer = analyzer ?: return
    if (inFlight) return
    inFlight = true
    val image = object : ImageProxy {
      override val width = frame.width
      override val height = frame.height
      override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer = ByteBuffer.wrap(frame.luma)
        override val rowStride = frame.width
      })

      override fun close() {
        inFlight = false
      }
    }
    try {
      executor!!.execute { analyzer.analyze(image) }
    } catch (_: Exception) {
      inFlight = false
    }
  }

  class Builder {
    fun setBackpressureStrategy(@Suppress("UNUSED_PARAMETER") strategy: Int) = this

    fun build() = ImageAnalysis()
  }

  companion object {
    const val STRATEGY_KEEP_ONLY_LATEST = 0
  }
}
