package androidx.camera.core

/** Stand-in for CameraX's Preview use case. The stand-in renders nothing: frames go nowhere. */
class Preview private constructor() : UseCase() {
  /** Stand-in for CameraX's Preview.SurfaceProvider. */
  interface SurfaceProvider

  private var surfaceProvider: SurfaceProvider? = null

  fun setSurfaceProvider(provider: SurfaceProvider?) {
    surfaceProvider = provider
  }

  override fun onFrame(frame: Frame) {}

  class Builder {
    fun build() = Preview()
  }
}
