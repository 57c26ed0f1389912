package com.facebook.react

import android.app.Application

/**
 * Autolinking's package list, written here as React Native's build tooling writes it: this build
 * autolinks no packages.
 */
class PackageList(@Suppress("unused") private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}
