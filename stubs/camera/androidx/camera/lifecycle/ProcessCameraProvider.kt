package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.Frame
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Stand-in for CameraX's ProcessCameraProvider. There is no camera device here: while the bound
 * lifecycle is started, a thread hands the frame from [Frame.fromSetting] to every bound use case
 * about 15 times a second.
 */
class ProcessCameraProvider private constructor() {
  private val bound = CopyOnWriteArrayList<UseCase>()
  @Volatile private var pump: Thread? = null

  /**
   * Unlike CameraX, the selector is ignored and nothing is returned, where CameraX returns a
   * Camera.
   */
  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
    bound.addAll(useCases)
    owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_START -> startFrames()
        Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> pump = null
        else -> {}
      }
    })
  }

  fun unbindAll() {
    bound.clear()
    pump = null
  }

  private fun startFrames() {
    val frame = Frame.fromSetting() ?: return
    val thread = Thread {
      while (pump === Thread.currentThread()) {
        bound.forEach { it.onFrame(frame) }
        Thread.sleep(66)
      }
    }
    thread.isDaemon = true
    pump = thread
    thread.start()
  }

  companion object {
    private val provider = ProcessCameraProvider()

    /**
     * The context is ignored and the future is already done, whereas CameraX completes it after
     * initialising.
     */
    @JvmStatic
    fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): ListenableFuture<ProcessCameraProvider> =
      object : ListenableFuture<ProcessCameraProvider> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get() = provider
        override fun get(timeout: Long, unit: TimeUnit) = provider
      }
  }
}
