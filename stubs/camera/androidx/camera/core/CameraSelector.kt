package androidx.camera.core

/** Stand-in for CameraX's CameraSelector: which lens to bind. The stand-in has one frame source
 *  for every lens. */
class CameraSelector private constructor(val lensFacing: Int) {
  companion object {
    private const val LENS_FACING_FRONT = 0
    private const val LENS_FACING_BACK = 1

    @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
    @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
  }
}
