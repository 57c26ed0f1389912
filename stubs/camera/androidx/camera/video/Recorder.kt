package androidx.camera.video

import android.content.Context
import androidx.camera.core.Frame
import androidx.core.util.Consumer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor

/** Stand-in for CameraX's Recorder: hands the frames its VideoCapture gets to the recording
 *  started last. */
class Recorder private constructor() {
  @Volatile private var active: Recording? = null

  internal fun onFrame(frame: Frame) {
    active?.write(frame)
  }

  fun prepareRecording(@Suppress("UNUSED_PARAMETER") context: Context, options: FileOutputOptions) =
    PendingRecording(this, options.file)

  internal fun begin(recording: Recording) {
    active = recording
  }

  class Builder {
    fun build() = Recorder()
  }
}

/** Stand-in for CameraX's PendingRecording: a recording to [file] that is not started yet. */
class PendingRecording internal constructor(private val recorder: Recorder, private val file: File) {
  fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording =
    Recording(file, executor, listener).also { recorder.begin(it) }
}

/** Stand-in for CameraX's Recording: writes each frame it gets as JPEG to its file (an MJPEG
 *  stream); [stop] closes the file and reports Finalize (an error when nothing was written). */
class Recording internal constructor(
  file: File,
  private val executor: Executor,
  private val listener: Consumer<VideoRecordEvent>,
) {
  private val out = FileOutputStream(file)
  private var frames = 0
  private var failed = false
  private var stopped = false

  @Synchronized
  internal fun write(frame: Frame) {
    if (stopped) return
    try {
      out.write(frame.jpeg)
      frames++
    } catch (_: IOException) {
      failed = true
    }
  }

  fun stop() {
    val event = synchronized(this) {
      if (stopped) return
      stopped = true
      try { out.close() } catch (_: IOException) { failed = true }
      VideoRecordEvent.Finalize(failed || frames == 0)
    }
    executor.execute { listener.accept(event) }
  }
}
