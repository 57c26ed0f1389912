package com.facebook.react.modules.core

/** Stand-in for React Native's DeviceEventManagerModule: only its JS-side event emitter. */
class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
