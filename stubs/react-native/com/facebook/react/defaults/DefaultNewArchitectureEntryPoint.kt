package com.facebook.react.defaults

/** Stand-in for React Native's new-architecture switches: the stand-in renders no Fabric views. */
object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  val fabricEnabled: Boolean = false
}
