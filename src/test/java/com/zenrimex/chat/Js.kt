package com.zenrimex.chat

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's own ReactHost, as MainApplication builds it. */
val host: ReactHost get() = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost

/** Calls a native module as the JS side does and waits (idling the main looper) until its promise
 *  settles. */
fun js(module: String, method: String, vararg args: Any?): ReactHost.JsPromise {
  val promise = host.callNativeModule(module, method, *args)
  val end = System.currentTimeMillis() + 10_000
  while (!promise.await(0)) {
    shadowOf(Looper.getMainLooper()).idle()
    check(System.currentTimeMillis() < end) { "$module.$method never settled" }
    Thread.sleep(5)
  }
  return promise
}
