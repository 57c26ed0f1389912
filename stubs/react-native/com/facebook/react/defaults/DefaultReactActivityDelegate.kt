package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

/** Stand-in for React Native's default delegate; [fabricEnabled] changes nothing here. */
class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String,
  @Suppress("unused") private val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
