package com.facebook.react

import android.app.Activity

/**
 * Stand-in for React Native's ReactActivityDelegate: starts the app's [mainComponentName] on the
 * application's [ReactHost] and tells the host which activity is in front.
 */
open class ReactActivityDelegate(
  private val activity: Activity,
  val mainComponentName: String?,
) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate() = reactHost.startSurface(activity, mainComponentName)

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)
}
