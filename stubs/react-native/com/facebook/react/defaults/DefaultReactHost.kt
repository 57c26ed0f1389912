package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

/** Stand-in for React Native's DefaultReactHost: builds the stand-in [ReactHost]. */
object DefaultReactHost {
  @JvmStatic
  fun getDefaultReactHost(
    context: Context,
    packageList: List<ReactPackage>,
    @Suppress("UNUSED_PARAMETER") useDevSupport: Boolean = false,
  ): ReactHost = ReactHost(context, packageList)
}
