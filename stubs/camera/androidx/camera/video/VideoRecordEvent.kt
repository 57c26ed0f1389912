package androidx.camera.video

/** Stand-in for CameraX's VideoRecordEvent. The stand-in reports only Finalize. */
abstract class VideoRecordEvent internal constructor() {
  /** The recording is over; [hasError] when it wrote no usable video. */
  class Finalize internal constructor(private val error: Boolean) : VideoRecordEvent() {
    fun hasError() = error
  }
}
