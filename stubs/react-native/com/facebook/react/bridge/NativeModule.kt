package com.facebook.react.bridge

/** Stand-in for React Native's NativeModule: a module known to JS by its name. */
interface NativeModule {
  fun getName(): String
}

/** Stand-in for React Native's ReactContextBaseJavaModule: a module with its context. */
abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) :
  NativeModule {
  open fun getConstants(): Map<String, Any>? = null
}
