package com.facebook.react.bridge

/** Stand-in for React Native's Promise: how a native method answers a JS call. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String?, message: String?)

  fun reject(code: String?, message: String?, throwable: Throwable?)
}
