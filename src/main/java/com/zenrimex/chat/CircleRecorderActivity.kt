/*
 * Records a short front-camera video into cacheDir and hands its path, or null, to one of two
 * static receivers chosen by the intent's mode extra. onCreate builds the screen and checks the
 * camera permission. Once the provider is ready, startCamera binds preview and VideoCapture to
 * lifecycleShim, and startRecording opens a Recording whose Finalize event decides the result.
 * finishWith is the single exit: the delivered flag lets only the first call count, so cancel,
 * errors, Finalize and onDestroy can all call it. The lifecycle callbacks copy the activity's
 * state into lifecycleShim, which is what CameraX is bound to.
 */
package com.zenrimex.chat

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import java.io.File

/** Запись видео-«кружка» фронтальной камерой (CameraX VideoCapture).
 *
 *  Путь к файлу в cacheDir (или null) уходит в `AppConfigModule.deliverCircleResult`,
 *  при `mode=avatar` — в `LiveAvatarModule.deliverAvatarResult`. */
class CircleRecorderActivity : Activity() {
    /**
     * Set by the first finishWith. After that, startRecording refuses to start, and a later
     * Finalize deletes its file instead of delivering it.
     */
    private var delivered = false
    /**
     * Kept so onDestroy can unbind every use case from it.
     */
    private var provider: ProcessCameraProvider? = null
    /**
     * Null until the provider listener binds the camera; startRecording returns early while it is
     * null.
     */
    private var capture: VideoCapture<Recorder>? = null
    /**
     * Stays set after stop, so a second tap on «Стоп» does not start a new recording.
     */
    private var recording: Recording? = null
    private lateinit var recordButton: TextView
    // Как в QrScannerActivity: у простой Activity нет LifecycleOwner для CameraX.
    private val lifecycleShim = LifecycleShim()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts the sizes below to pixels: at density 2.0 the 32 side margin becomes 64 px and
        // the 48 bottom margin becomes 96 px.
        val density = resources.displayMetrics.density

        // Превью на весь экран, снизу «Отмена» слева и «Запись»/«Стоп» справа.
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val previewView = PreviewView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            )
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
        root.addView(previewView)
        // Cancel delivers null at once. Any recording is then stopped by onDestroy, and its
        // Finalize deletes the file because delivered is already set.
        root.addView(control("Отмена", Gravity.START, density) { finishWith(null) })
        // One button toggles: with no recording a tap starts one, otherwise it stops the current
        // one, and the result arrives later from Finalize.
        recordButton = control("Запись", Gravity.END, density) {
            val rec = recording
            if (rec == null) startRecording() else rec.stop()
        }
        root.addView(recordButton)
        setContentView(root)

        // Without the permission the activity delivers null and finishes before any camera work;
        // the return keeps startCamera from running.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "нет разрешения на камеру — закрываемся")
            finishWith(null); return
        }
        startCamera(previewView)
    }

    /**
     * Builds a white label anchored to the bottom; side picks the corner (START or END), with
     * margins of 32 at the sides and 48 at the bottom, scaled by density.
     */
    private fun control(label: String, side: Int, density: Float, onClick: () -> Unit) =
        TextView(this).apply {
            text = label
            setTextColor(Color.WHITE)
            textSize = 17f
            val margin = (32 * density).toInt()
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or side,
            ).apply { setMargins(margin, 0, margin, (48 * density).toInt()) }
            setOnClickListener { onClick() }
        }

    private fun startCamera(previewView: PreviewView) {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so binding and the autostart call both happen on
        // the UI thread.
        future.addListener({
            try {
                val provider = future.get().also { provider = it }
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                val capture = VideoCapture.withOutput(Recorder.Builder().build()).also { capture = it }
                // Unbinding first clears any use cases bound earlier to this process-wide
                // provider, then the front camera is bound with preview and capture together.
                provider.unbindAll()
                provider.bindToLifecycle(lifecycleShim, CameraSelector.DEFAULT_FRONT_CAMERA, preview, capture)
                // autostart: запись сразу, как только камера привязана.
                if (intent.getBooleanExtra("autostart", false)) startRecording()
            } catch (e: Exception) {
                Log.w(TAG, "камера не поднялась: ${e.message}")
                // Any failure while getting the provider or binding ends the activity with a null
                // result.
                finishWith(null)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun startRecording() {
        // Camera not bound yet: the tap is ignored.
        val capture = capture ?: return
        if (recording != null || delivered) return
        // Each recording gets a new file named by the current time in milliseconds, such as
        // circle_<millis>.mp4 under cacheDir.
        val file = File(cacheDir, "circle_${System.currentTimeMillis()}.mp4")
        try {
            // Only the Finalize event matters: it arrives once the recording ends, whether by the
            // button, onDestroy or an error.
            recording = capture.output
                .prepareRecording(this, FileOutputOptions.Builder(file).build())
                .start(ContextCompat.getMainExecutor(this)) { event ->
                    if (event !is VideoRecordEvent.Finalize) return@start
                    // Ошибка записи или запись уже не нужна (отмена/закрытие) — файл удаляем.
                    if (event.hasError() || delivered) {
                        file.delete(); finishWith(null)
                    } else {
                        finishWith(file.absolutePath)
                    }
                }
            // The label changes only after start returns; if start throws, the catch delivers null
            // instead.
            recordButton.text = "Стоп"
        } catch (e: Exception) {
            Log.w(TAG, "запись не началась: ${e.message}")
            finishWith(null)
        }
    }

    override fun onStart() {
        super.onStart()
        // Starting and resuming are copied into the shim so the bound camera follows the activity.
        lifecycleShim.registry.currentState = Lifecycle.State.STARTED
    }

    override fun onResume() {
        super.onResume()
        lifecycleShim.registry.currentState = Lifecycle.State.RESUMED
    }

    override fun onPause() {
        // Pausing drops the shim back to STARTED, the state onStart set.
        lifecycleShim.registry.currentState = Lifecycle.State.STARTED
        super.onPause()
    }

    override fun onStop() {
        // Out of sight, CameraX closes the camera; onStart opens it again.
        lifecycleShim.registry.currentState = Lifecycle.State.CREATED
        super.onStop()
    }

    private fun finishWith(path: String?) {
        // Результат доставляется ровно один раз; последующие вызовы ничего не делают.
        if (delivered) return
        delivered = true
        // mode=avatar routes the result to LiveAvatarModule; any other mode, or none, goes to
        // AppConfigModule.
        if (intent.getStringExtra("mode") == "avatar") {
            LiveAvatarModule.deliverAvatarResult(path)
        } else {
            AppConfigModule.deliverCircleResult(path)
        }
        finish()
    }

    override fun onDestroy() {
        finishWith(null) // закрыли без «Стоп» — пустой результат
        // Unfinished recording: its Finalize then deletes the file.
        recording?.stop()
        // Moving the shim to DESTROYED and unbinding release the camera; an unbind exception is
        // swallowed so super.onDestroy still runs.
        lifecycleShim.registry.currentState = Lifecycle.State.DESTROYED
        try { provider?.unbindAll() } catch (_: Exception) {}
        super.onDestroy()
    }

    companion object { private const val TAG = "CircleRecorder" }
}
