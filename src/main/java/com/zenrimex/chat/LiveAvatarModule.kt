package com.zenrimex.chat

import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// RN-мост: открывает экран записи круга (CircleRecorderActivity) в режиме mode=avatar.
// Результат приходит не через onActivityResult, а через статический deliverAvatarResult,
// который вызывает сам CircleRecorderActivity. Если предыдущий запрос ещё ждёт ответа,
// его Promise завершается null, а новый занимает его место.

class LiveAvatarModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "LiveAvatar"

    @ReactMethod
    fun recordAvatarVideo(promise: Promise) {
        try {
            // Only one request is held at a time. The caller being replaced gets null instead of
            // waiting forever.
            pending?.resolve(null)
            pending = promise
            val intent = Intent(reactApplicationContext, CircleRecorderActivity::class.java).apply {
                // NEW_TASK is needed because the fallback below may start the activity from the
                // application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("mode", "avatar")
            }
            val act = reactApplicationContext.currentActivity ?: reactApplicationContext
            act.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "recordAvatarVideo failed: ${e.message}")
            // Cleared before resolving, so a later deliverAvatarResult cannot settle this promise
            // again.
            pending = null
            promise.resolve(null)
        }
    }

    companion object {
        private const val TAG = "LiveAvatar"

        @Volatile private var pending: Promise? = null

        // Вызывается CircleRecorderActivity: отдаёт путь к записи ожидающему Promise
        // (или null) и освобождает его. Если ожидающего нет — ничего не делает.
        fun deliverAvatarResult(path: String?) {
            val cb = pending ?: return
            // Cleared before resolve, so a second delivery finds nothing pending and is ignored.
            pending = null
            try { cb.resolve(path) } catch (_: Exception) {}
        }
    }
}
