package com.facebook.react.bridge

/** Stand-in for React Native's ReactMethod: marks a native module method that JS may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
