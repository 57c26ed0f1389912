package com.zenrimex.chat

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Пакет с нативными мостами приложения: AppConfig, AppContacts и LiveAvatar. */
class AppConfigPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AppConfigModule(reactContext), AppContactsModule(reactContext), LiveAvatarModule(reactContext))
}
