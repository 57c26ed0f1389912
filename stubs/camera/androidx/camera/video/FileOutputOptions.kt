package androidx.camera.video

import java.io.File

/** Stand-in for CameraX's FileOutputOptions: the file a recording writes to. */
class FileOutputOptions private constructor(val file: File) {
  class Builder(private val file: File) {
    fun build() = FileOutputOptions(file)
  }
}
