package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.camera.core.Preview

/** Stand-in for CameraX's PreviewView: a plain dark view, since the stand-in camera renders no
 *  preview. */
class PreviewView(context: Context) : View(context) {
  enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

  var implementationMode = ImplementationMode.PERFORMANCE

  val surfaceProvider = object : Preview.SurfaceProvider {}

  init {
    setBackgroundColor(Color.DKGRAY)
  }
}
