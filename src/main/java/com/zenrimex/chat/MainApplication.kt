/*
 * Starts the app process by calling AppForeground.register and then loading React Native. The
 * React host is built lazily on first access from the autolinked package list plus
 * AppConfigPackage, with developer support turned off.
 */
package com.zenrimex.chat

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    DefaultReactHost.getDefaultReactHost(
      context = applicationContext,
      packageList = PackageList(this).packages.apply {
        // Пакет с нативными мостами приложения.
        add(AppConfigPackage())
      },
      useDevSupport = false,
    )
  }

  override fun onCreate() {
    super.onCreate()
    AppForeground.register(this)
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
