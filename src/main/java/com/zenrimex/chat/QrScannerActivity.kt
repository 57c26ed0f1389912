/*
 * Builds a full-screen camera screen in code, checks camera permission, then binds a CameraX
 * preview and an image-analysis use case to a lifecycle owner whose state is driven by this
 * activity's own callbacks. Each analysis frame's first plane is decoded by a ZXing QR reader on
 * one background thread, and the first non-empty text is posted to the UI thread. finishWith is
 * the single exit for scan, cancel, missing permission, camera failure and destruction; the
 * delivered flag lets it hand over at most one result and also makes the analyzer skip frames once
 * a result has gone out.
 */
package com.zenrimex.chat

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors

/** On-device QR-сканер (CameraX + ZXing core).
 *
 *  Кадры CameraX ImageAnalysis идут в ZXing `QRCodeReader`, первое
 *  распознанное значение уходит в `AppConfigModule.deliverQrResult`. */
class QrScannerActivity : Activity() {
    /**
     * Set on the UI thread in finishWith and read on the analysis thread, so it is volatile; once
     * true, finishWith does nothing and every later frame is skipped.
     */
    @Volatile private var delivered = false
    private var provider: ProcessCameraProvider? = null
    /**
     * One thread, so the shared reader is only ever used by one frame at a time; it is shut down
     * in onDestroy.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    /**
     * Reused for every frame and reset in the analyzer's finally block after each decode attempt.
     */
    private val reader = QRCodeReader()
    private val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))
    // CameraX умеет бинджиться только к реальному LifecycleOwner — для Activity
    // с простым lifecycle (не AppCompatActivity) заводим свой через shim.
    private val lifecycleShim = LifecycleShim()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density

        // Корневой контейнер: превью + рамка-целеметка + текст + «Отмена».
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val previewView = PreviewView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // COMPATIBLE — превью через TextureView.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
        root.addView(previewView)

        // Целеметка по центру — чтобы юзер точно понимал, куда нацеливаться.
        val frameSize = (resources.displayMetrics.widthPixels * 0.68f).toInt()
        // The square is 68% of screen width (a 1080 px wide screen gives 734 px) and is only a
        // visual guide; decoding reads the whole frame, not just this area.
        val frame = View(this).apply {
            layoutParams = FrameLayout.LayoutParams(frameSize, frameSize, Gravity.CENTER)
            setBackgroundColor(Color.TRANSPARENT)
            background = GradientDrawable().apply {
                setStroke((2 * density).toInt(), Color.parseColor("#8B6DE0"))
                cornerRadius = 18 * density
            }
        }
        root.addView(frame)

        root.addView(TextView(this).apply {
            text = "Наведите на QR-код группы"
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP,
            ).apply { topMargin = (72 * density).toInt() }
        })
        root.addView(TextView(this).apply {
            text = "Отмена"
            setTextColor(Color.WHITE)
            textSize = 17f
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            ).apply { bottomMargin = (48 * density).toInt() }
            // Cancel delivers null through the same one-shot path as a scan.
            setOnClickListener { finishWith(null) }
        })
        setContentView(root)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Без разрешения на камеру просто закрываемся с пустым результатом.
            Log.w(TAG, "нет разрешения на камеру — закрываемся")
            finishWith(null); return
        }
        startCamera(previewView)
    }

    private fun startCamera(previewView: PreviewView) {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so storing the provider and binding happen on
        // the UI thread; any failure, including future.get throwing, ends the screen with null.
        future.addListener({
            try {
                val provider = future.get().also { provider = it }
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                // With KEEP_ONLY_LATEST, frames that arrive while one is being decoded are dropped
                // and only the newest waits.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(analysisExecutor) { image ->
                    try {
                        if (delivered) return@setAnalyzer
                        // The row stride is passed as the data width because rows may be padded;
                        // with width 640 and stride 704, ZXing reads 640 bytes from each 704-byte
                        // row.
                        val plane = image.planes[0]
                        val data = ByteArray(plane.buffer.remaining())
                        plane.buffer.get(data)
                        val source = PlanarYUVLuminanceSource(
                            data, plane.rowStride, image.height, 0, 0, image.width, image.height, false,
                        )
                        val bitmap = BinaryBitmap(HybridBinarizer(source))
                        val text = reader.decode(bitmap, hints).text
                        // Two frames can both decode before the flag flips; the check inside
                        // finishWith keeps only the first.
                        if (!text.isNullOrEmpty()) runOnUiThread { finishWith(text) }
                    } catch (_: Exception) {
                        // NotFoundException (на каждый кадр без QR) и checksum —
                        // ок, просто пропускаем кадр.
                    } finally {
                        reader.reset()
                        // Closing the image lets CameraX deliver the next frame; without it
                        // analysis stalls after one frame.
                        image.close()
                    }
                }
                // Clears earlier bindings on the process-wide provider before binding this
                // screen's use cases.
                provider.unbindAll()
                // The camera runs only while the shim is at least STARTED, so it follows the state
                // set in onStart through onStop.
                provider.bindToLifecycle(lifecycleShim, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (e: Exception) {
                Log.w(TAG, "камера не поднялась: ${e.message}")
                finishWith(null)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onStart() {
        super.onStart()
        lifecycleShim.registry.currentState = Lifecycle.State.STARTED
    }

    override fun onResume() {
        super.onResume()
        lifecycleShim.registry.currentState = Lifecycle.State.RESUMED
    }

    override fun onPause() {
        // Dropping only to STARTED keeps the camera running while paused.
        lifecycleShim.registry.currentState = Lifecycle.State.STARTED
        super.onPause()
    }

    override fun onStop() {
        // Out of sight, CameraX closes the camera; onStart opens it again.
        lifecycleShim.registry.currentState = Lifecycle.State.CREATED
        super.onStop()
    }

    private fun finishWith(value: String?) {
        if (delivered) return
        delivered = true
        AppConfigModule.deliverQrResult(value)
        finish()
    }

    override fun onDestroy() {
        finishWith(null) // результат доставляется ровно один раз, даже при закрытии без QR
        lifecycleShim.registry.currentState = Lifecycle.State.DESTROYED
        // The provider is null if the camera future never completed; unbind errors during teardown
        // are ignored.
        try { provider?.unbindAll() } catch (_: Exception) {}
        analysisExecutor.shutdown()
        super.onDestroy()
    }

    companion object { private const val TAG = "QrScanner" }
}
