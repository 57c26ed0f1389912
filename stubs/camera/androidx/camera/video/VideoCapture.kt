package androidx.camera.video

import androidx.camera.core.Frame
import androidx.camera.core.UseCase

/** Stand-in for CameraX's VideoCapture use case: passes the camera's frames to its Recorder. */
class VideoCapture<T : Recorder> private constructor(val output: T) : UseCase() {
  override fun onFrame(frame: Frame) = output.onFrame(frame)

  companion object {
    @JvmStatic
    fun <T : Recorder> withOutput(output: T) = VideoCapture(output)
  }
}
