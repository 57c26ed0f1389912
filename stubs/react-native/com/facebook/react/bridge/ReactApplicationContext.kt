package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for React Native's ReactApplicationContext: the application context, the activity in
 * front, and the JS side's event emitter, which prints each event and keeps it for JS to read.
 */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  @Volatile var currentActivity: Activity? = null

  /** Events JS received, as (name, data). */
  val jsEvents = CopyOnWriteArrayList<Pair<String, Any?>>()

  private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      println("JS event: $eventName ${Arguments.show(data)}")
      jsEvents.add(eventName to data)
    }
  }

  fun <T> getJSModule(type: Class<T>): T = type.cast(emitter)
}
