package com.zenrimex.chat

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/** Минимальный LifecycleOwner для CameraX в Activity с простым lifecycle
 *  (QrScannerActivity наследует Activity — родного owner'а у неё для
 *  bindToLifecycle нет). */
internal class LifecycleShim : LifecycleOwner {
    /**
     * Starts at INITIALIZED; the activity's onStart/onResume/onPause/onStop/onDestroy move it.
     */
    val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry
}
