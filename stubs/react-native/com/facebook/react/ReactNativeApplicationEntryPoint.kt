package com.facebook.react

import android.content.Context

/**
 * React Native's application entry point, as its build tooling writes it. The real one loads the
 * native libraries (Hermes, JNI); the stand-in runtime has nothing native to load.
 */
object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {}
}
