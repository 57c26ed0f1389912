/*
 * Exposes the app's native Android features to React Native JavaScript under the module name
 * returned by getName, with every call answering through a Promise. Most methods are thin
 * wrappers: they forward to MatrixSyncService, ProfanityMask, GallerySaver or NativeTelemetry, or
 * query a system service, and turn any exception into a fixed fallback value or a reject code. The
 * module keeps two pieces of state of its own: the ringtone being previewed and the screenshot
 * callback registered on the current activity. The QR scan and circle-video calls work in two
 * steps: the method stores its promise in a companion field and starts an activity, and the
 * promise is settled later through deliverQrResult or deliverCircleResult. Gallery saving and JPEG
 * compression run on a new thread so they do not block the bridge thread.
 */
package com.zenrimex.chat

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.core.app.NotificationManagerCompat
import androidx.exifinterface.media.ExifInterface
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.ByteArrayOutputStream
import java.io.File
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Нативный модуль AppConfig для JS: константы сборки, цензура, фоновая
 * синхронизация, звонки, звуки уведомлений, галерея и вспомогательные утилиты.
 */
class AppConfigModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  // Предпросмотр звука сообщения; прошлый останавливается перед новым.
  private var beepPreview: Ringtone? = null

  // Зарегистрированный колбэк скриншотов (API 34+); читается и меняется
  // только в UI-потоке.
  private var screenCaptureCallback: Activity.ScreenCaptureCallback? = null

  override fun getName() = "AppConfig"

  /**
   * Static build and device values that JavaScript reads as the module's constants. The
   * SUPPORTED_ABIS array is turned into a List, and the version fields are fixed literals, so they
   * must be updated here by hand along with the build.
   */
  override fun getConstants(): Map<String, Any> = hashMapOf(
    "brand" to "personal",
    "appDisplayName" to "А-Чат",
    "appVersion" to "0.4.53",
    "appVersionCode" to 881,
    "deviceModel" to Build.MODEL,
    "deviceManufacturer" to Build.MANUFACTURER,
    "androidRelease" to Build.VERSION.RELEASE,
    "androidSdk" to Build.VERSION.SDK_INT,
    "isBeta" to false,
    "supportedAbis" to Build.SUPPORTED_ABIS.toList(),
  )

  /** Включить/выключить цензуру и сохранить словарь (JSON). */
  @ReactMethod
  fun setProfanityFilter(enabled: Boolean, dictionaryJson: String, promise: Promise) {
    // A failure resolves false instead of rejecting, so JavaScript only needs to check the boolean
    // result.
    try {
      ProfanityMask.save(reactApplicationContext, enabled, dictionaryJson)
      promise.resolve(true)
    } catch (e: Exception) {
      Log.w(TAG, "setProfanityFilter failed: ${e.message}")
      promise.resolve(false)
    }
  }

  /** Замаскировать текст для шторки. */
  @ReactMethod
  fun maskForNotification(text: String, promise: Promise) {
    // There is no try block here, so any exception thrown by ProfanityMask.display escapes this
    // method and the promise is never settled.
    promise.resolve(ProfanityMask.display(reactApplicationContext, text))
  }

  /** Остановить нативный звонок сервиса; пустой callId передаётся как null. */
  @ReactMethod
  fun stopNativeRinging(callId: String?, promise: Promise) {
    try {
      // When the service is not running, instance is null and nothing happens, but the promise
      // still resolves true. An empty callId becomes null, so JavaScript can pass "" when it has
      // no id.
      MatrixSyncService.instance?.stopRingingFor(callId?.ifEmpty { null })
      promise.resolve(true)
    } catch (e: Exception) {
      Log.w(TAG, "stopNativeRinging failed: ${e.message}")
      promise.resolve(false)
    }
  }

  /** Вызвать MainActivity.clearLockscreenForCall в UI-потоке. */
  @ReactMethod
  fun clearCallLockscreen(promise: Promise) {
    try {
      // This resolves true even when the current activity is not a MainActivity, because the safe
      // cast then gives null and the call is skipped. Resolving true also does not wait for the
      // UI-thread work to run.
      val activity = reactApplicationContext.currentActivity as? MainActivity
      activity?.runOnUiThread { activity.clearLockscreenForCall() }
      promise.resolve(true)
    } catch (e: Exception) {
      Log.w(TAG, "clearCallLockscreen failed: ${e.message}")
      promise.resolve(false)
    }
  }

  /** Защита чата от скриншотов: до API 34 — FLAG_SECURE на окне, с API 34 —
   *  событие `AppScreenshotTaken` с [roomId] при снимке экрана. */
  @ReactMethod
  fun setChatScreenshotGuard(active: Boolean, roomId: String, promise: Promise) {
    try {
      val activity = reactApplicationContext.currentActivity as? MainActivity
      // Without a MainActivity there is no window to protect and no activity to register on, so
      // the call reports false.
      if (activity == null) {
        promise.resolve(false)
        return
      }
      // Весь доступ к Activity — на UI-потоке.
      activity.runOnUiThread {
        // Exceptions thrown here happen after the promise has already resolved true, so they can
        // only be logged.
        try {
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (active) {
              activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
              activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            return@runOnUiThread
          }
          // API 34+: снять прежний колбэк и при необходимости зарегистрировать новый.
          screenCaptureCallback?.let {
            try {
              activity.unregisterScreenCaptureCallback(it)
            } catch (_: Exception) {
            }
          }
          // The old callback is dropped before anything new is registered. A call with active =
          // false therefore only unregisters, and a call with active = true always swaps in a
          // callback bound to the new roomId.
          screenCaptureCallback = null
          if (active) {
            // The lambda captures roomId as it was at registration time. Every screenshot is
            // reported as the AppScreenshotTaken event with that id until the guard is set again.
            val callback = Activity.ScreenCaptureCallback {
              reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("AppScreenshotTaken", roomId)
            }
            // Callbacks run on the activity's main executor, so the JS event is emitted from the
            // UI thread.
            activity.registerScreenCaptureCallback(activity.mainExecutor, callback)
            screenCaptureCallback = callback
          }
        } catch (e: Exception) {
          Log.w(TAG, "setChatScreenshotGuard (UI thread) failed: ${e.message}")
        }
      }
      // This runs right after the UI-thread work is posted, so true only means the work was
      // scheduled.
      promise.resolve(true)
    } catch (e: Exception) {
      Log.w(TAG, "setChatScreenshotGuard failed: ${e.message}")
      promise.resolve(false)
    }
  }

  /** Запустить [MatrixSyncService] с данными сессии. */
  @ReactMethod
  fun startForegroundSync(baseUrl: String, token: String, userId: String, promise: Promise) {
    // Unlike most methods here, a failure rejects with start_sync_failed, so JavaScript has to
    // catch it.
    try {
      MatrixSyncService.start(reactApplicationContext, baseUrl, token, userId)
      Log.i(TAG, "startForegroundSync: сервис запущен")
      promise.resolve(true)
    } catch (e: Exception) {
      Log.w(TAG, "startForegroundSync failed: ${e.message}")
      promise.reject("start_sync_failed", e.message, e)
    }
  }

  /** Сообщить работающему сервису о медиа звонка (видео — только при активном
   *  звонке, см. [MatrixSyncService.setCallMediaActive]). Без запущенного
   *  сервиса ничего не делает. */
  @ReactMethod
  fun setCallForegroundActive(active: Boolean, video: Boolean, promise: Promise) {
    try {
      // Video is sent as true only when active is also true. For example, (false, true) reaches
      // the service as (false, false).
      MatrixSyncService.instance?.setCallMediaActive(active, video = active && video)
      promise.resolve(true)
    } catch (e: Exception) {
      Log.w(TAG, "setCallForegroundActive($active,$video) failed: ${e.message}")
      promise.resolve(false)
    }
  }

  /** Забыть креды и остановить сервис. */
  @ReactMethod
  fun stopForegroundSync(promise: Promise) {
    try {
      // Credentials are cleared first and the service is stopped second. A failure in either
      // rejects with stop_sync_failed.
      MatrixSyncService.clearCreds(reactApplicationContext)
      MatrixSyncService.stop(reactApplicationContext)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("stop_sync_failed", e.message, e)
    }
  }

  /** Отключены ли для приложения оптимизации батареи. */
  @ReactMethod
  fun isIgnoringBatteryOptimizations(promise: Promise) {
    try {
      // Any exception, including a failed cast, is reported as false.
      val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
      promise.resolve(pm.isIgnoringBatteryOptimizations(reactApplicationContext.packageName))
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  /**
   * Resolves true when the app is already exempt. Otherwise it opens the system exemption dialog
   * and resolves false, so JavaScript must call isIgnoringBatteryOptimizations again later to
   * learn what the user chose.
   */
  @ReactMethod
  fun requestIgnoreBatteryOptimizations(promise: Promise) {
    try {
      val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
      if (pm.isIgnoringBatteryOptimizations(reactApplicationContext.packageName)) {
        promise.resolve(true)
        return
      }
      // Прямой системный запрос.
      val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        .setData(Uri.parse("package:" + reactApplicationContext.packageName))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // The intent has FLAG_ACTIVITY_NEW_TASK because it is started from the application context
      // and not from an Activity.
      reactApplicationContext.startActivity(intent)
      promise.resolve(false) // запрос отправлен, разрешение выдаётся отдельно
    } catch (e: Exception) {
      promise.reject("batt_opt_failed", e.message, e)
    }
  }

  /** True — можно показывать полноэкранные уведомления; до API 34 всегда true. */
  @ReactMethod
  fun canUseFullScreenIntent(promise: Promise) {
    try {
      // Before API 34 the system offers no check for this, so the answer is simply true.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        promise.resolve(true)
        return
      }
      val nm = reactApplicationContext
        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      promise.resolve(nm.canUseFullScreenIntent())
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  /** Открыть настройки полноэкранных уведомлений для нашего пакета
   *  (Android 14+; на старых версиях — false). */
  @ReactMethod
  fun openFullScreenIntentSettings(promise: Promise) {
    // Before API 34 this settings screen action does not exist, so the call resolves false and
    // opens nothing.
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        promise.resolve(false)
        return
      }
      val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
        .setData(Uri.parse("package:" + reactApplicationContext.packageName))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(intent)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("fsi_settings_failed", e.message, e)
    }
  }

  /** Забрать (и очистить) отложенный «Поделиться» из `mx_native`. */
  @ReactMethod
  fun getAndClearPendingShare(promise: Promise) {
    try {
      // The four getAndClear methods share one pattern: read a key from mx_native, remove it if
      // present, and return the raw JSON string. A missing key or any error gives null. apply()
      // writes asynchronously, but it updates the in-memory prefs at once, so a second call
      // returns null.
      val prefs = reactApplicationContext.getSharedPreferences("mx_native", Context.MODE_PRIVATE)
      val json = prefs.getString("pendingShare", null)
      if (json != null) prefs.edit().remove("pendingShare").apply()
      promise.resolve(json)
    } catch (_: Exception) { promise.resolve(null) }
  }

  /** Забрать (и очистить) отложенный переход в чат из `mx_native`. */
  @ReactMethod
  fun getAndClearPendingChat(promise: Promise) {
    try {
      val prefs = reactApplicationContext.getSharedPreferences("mx_native", Context.MODE_PRIVATE)
      val json = prefs.getString("pendingChat", null)
      if (json != null) prefs.edit().remove("pendingChat").apply()
      promise.resolve(json)
    } catch (_: Exception) { promise.resolve(null) }
  }

  /** Забрать (и очистить) отложенное действие по входящему звонку из `mx_native`. */
  @ReactMethod
  fun getAndClearPendingCall(promise: Promise) {
    try {
      val prefs = reactApplicationContext.getSharedPreferences("mx_native", Context.MODE_PRIVATE)
      val json = prefs.getString("pendingCall", null)
      if (json != null) prefs.edit().remove("pendingCall").apply()
      promise.resolve(json)
    } catch (_: Exception) {
      promise.resolve(null)
    }
  }

  /** Забрать (и очистить) подсказку о звонке из `mx_native`. */
  @ReactMethod
  fun getAndClearPendingCallHint(promise: Promise) {
    try {
      val prefs = reactApplicationContext.getSharedPreferences("mx_native", Context.MODE_PRIVATE)
      val json = prefs.getString("pendingCallHint", null)
      if (json != null) prefs.edit().remove("pendingCallHint").apply()
      promise.resolve(json)
    } catch (_: Exception) { promise.resolve(null) }
  }

  /** Короткий системный тон звонка: "connected" или "ended". */
  @ReactMethod
  fun playCallTone(kind: String, promise: Promise) {
    // An unknown kind resolves false before the try block runs, so no ToneGenerator is created for
    // it.
    val toneType = when (kind) {
      "connected" -> ToneGenerator.TONE_PROP_BEEP2
      "ended" -> ToneGenerator.TONE_PROP_NACK
      else -> {
        Log.w(TAG, "playCallTone: неизвестный kind=$kind")
        promise.resolve(false)
        return
      }
    }
    try {
      // The tone plays on the voice-call stream at 60 percent volume for 400 ms.
      val tg = ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneVolumePercent)
      tg.startTone(toneType, ToneDurationMs)
      // Освободить генератор после короткого тона.
      Handler(Looper.getMainLooper()).postDelayed({ try { tg.release() } catch (_: Exception) {} }, (ToneDurationMs + 150).toLong())
      // The promise resolves as soon as the tone starts. The generator is released about 550 ms
      // later, which is the 400 ms tone plus a 150 ms margin.
      promise.resolve(true)
    } catch (e: Exception) {
      Log.w(TAG, "playCallTone($kind) failed: ${e.message}")
      promise.resolve(false)
    }
  }

  /** Снять видео-кружок в [CircleRecorderActivity]; промис разрешится путём к
   *  файлу или null через [deliverCircleResult]. */
  @ReactMethod
  fun recordCircleVideo(autoStart: Boolean, promise: Promise) {
    try {
      // Прежний ожидающий промис получает null, чтобы не зависнуть.
      pendingCircle?.resolve(null)
      // Only one recording can be pending at a time. A second call settles the first promise with
      // null and takes its place.
      pendingCircle = promise
      val intent = Intent(reactApplicationContext, CircleRecorderActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra("autostart", autoStart)
      // Without a current activity the app context starts the recorder, and the NEW_TASK flag set
      // above allows that.
      val caller = reactApplicationContext.currentActivity ?: reactApplicationContext
      caller.startActivity(intent)
    } catch (e: Exception) {
      Log.w(TAG, "recordCircleVideo failed: ${e.message}")
      // If startActivity throws, the field is cleared so that a later deliverCircleResult cannot
      // resolve this promise a second time.
      pendingCircle = null
      promise.resolve(null)
    }
  }

  /** Открыть [QrScannerActivity]; промис разрешится текстом QR или null через
   *  [deliverQrResult]. */
  @ReactMethod
  fun scanQr(promise: Promise) {
    try {
      // Прежний ожидающий промис получает null, как в recordCircleVideo.
      pendingQr?.resolve(null)
      // Same single-slot rule as pendingCircle: a new scan settles the earlier promise with null.
      pendingQr = promise
      val intent = Intent(reactApplicationContext, QrScannerActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      val caller = reactApplicationContext.currentActivity ?: reactApplicationContext
      caller.startActivity(intent)
    } catch (e: Exception) {
      Log.w(TAG, "scanQr failed: ${e.message}")
      pendingQr = null
      promise.resolve(null)
    }
  }

  /** Выбрать аудиовыход звонка: "speaker", "clear" или любой другой (разговорный).
   *  Возвращает итоговый маршрут, "cleared", "no-device", "diverged:<тип>" или "error:…". */
  @ReactMethod
  fun setAudioRoute(route: String, promise: Promise) {
    try {
      val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // On API 31+ the route is chosen from the available communication devices. Older versions
      // only toggle the speakerphone.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (route == "clear") {
          am.clearCommunicationDevice()
          promise.resolve("cleared")
          return
        }
        // The requested route only picks which built-in device ends the preference list, so a
        // connected headset still wins. For example, asking for "speaker" with a Bluetooth SCO
        // headset attached selects the headset.
        val builtin = if (route == "speaker") AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        // Порядок предпочтения: гарнитуры, затем встроенное устройство.
        val preferred = listOf(
          AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
          AudioDeviceInfo.TYPE_BLE_HEADSET,
          AudioDeviceInfo.TYPE_WIRED_HEADSET,
          AudioDeviceInfo.TYPE_USB_HEADSET,
          builtin,
        )
        val available = am.availableCommunicationDevices
        // Types are checked in preference order, and within each type the first matching device is
        // taken. The result is null only if no listed type is available.
        val target = preferred.firstNotNullOfOrNull { type -> available.firstOrNull { it.type == type } }
        if (target == null) {
          Log.w(TAG, "setAudioRoute($route): нет подходящего в ${available.map { it.type }}")
          promise.resolve("no-device")
          return
        }
        val ok = am.setCommunicationDevice(target)
        val actual = am.communicationDevice?.type
        // The requested route name is returned when the system accepted the device and now reports
        // that same type. So "speaker" is also returned when a headset was chosen instead.
        // Otherwise the result is diverged: followed by the type actually in use, or null.
        promise.resolve(if (ok && actual == target.type) route else "diverged:$actual")
        return
      }
      // Before API 31, "clear" just turns the speakerphone off.
      if (route == "clear") {
        am.isSpeakerphoneOn = false
        promise.resolve("cleared")
        return
      }
      // Any route other than "speaker", for example "earpiece" or "bluetooth", turns the
      // speakerphone off. The requested name is still returned as-is.
      am.isSpeakerphoneOn = route == "speaker"
      promise.resolve(route)
    } catch (e: Exception) {
      Log.w(TAG, "setAudioRoute($route) failed: ${e.message}")
      // The message is cut to at most 80 characters. A null message gives "error:null".
      promise.resolve("error:${e.message?.take(80)}")
    }
  }

  /** Текущий аудиовыход звонка. */
  @ReactMethod
  fun getAudioRoute(promise: Promise) {
    try {
      val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Wired headsets and wired headphones both map to "wired". Any type not listed is reported
        // as other: with its numeric type.
        val route = when (am.communicationDevice?.type) {
          AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
          AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
          AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"
          AudioDeviceInfo.TYPE_BLE_HEADSET -> "ble"
          AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
          AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
          null -> "none"
          else -> "other:${am.communicationDevice?.type}"
        }
        promise.resolve(route)
        return
      }
      // Before API 31 only two answers are possible, based on the speakerphone flag.
      promise.resolve(if (am.isSpeakerphoneOn) "speaker" else "earpiece")
    } catch (_: Exception) {
      promise.resolve("error")
    }
  }

  /** Забрать накопленную нативную телеметрию ("[]" при ошибке). */
  @ReactMethod
  fun getAndClearNativeTelemetry(promise: Promise) {
    try {
      // The drained value goes to JavaScript unchanged. On failure the fallback "[]" is an empty
      // JSON array string, so callers can always parse the result.
      promise.resolve(NativeTelemetry.drain(reactApplicationContext))
    } catch (e: Exception) {
      Log.w(TAG, "getAndClearNativeTelemetry failed: ${e.message}")
      promise.resolve("[]")
    }
  }

  /** Безлимитна ли активная сеть. */
  @ReactMethod
  fun isUnmeteredNetwork(promise: Promise) {
    try {
      val cm = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      // With no active network, caps is null and the answer is false.
      val caps = cm.getNetworkCapabilities(cm.activeNetwork)
      promise.resolve(caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ?: false)
    } catch (e: Exception) {
      Log.w(TAG, "isUnmeteredNetwork failed: ${e.message}")
      promise.resolve(false)
    }
  }

  /** Названия вариантов звука уведомлений. */
  @ReactMethod
  fun getNotificationSoundOptions(promise: Promise) {
    try {
      // Titles are copied in their order into a bridge array. Any failure gives an empty array.
      val titles = MatrixSyncService.messageSoundOptionTitles(reactApplicationContext)
      val array = Arguments.createArray()
      for (title in titles) {
        array.pushString(title)
      }
      promise.resolve(array)
    } catch (e: Exception) {
      Log.w(TAG, "getNotificationSoundOptions failed: ${e.message}")
      promise.resolve(Arguments.createArray())
    }
  }

  /** Список звуков сообщений, выбранный и звук по умолчанию. */
  @ReactMethod
  fun getMessageBeeps(promise: Promise) {
    try {
      val options = Arguments.createArray()
      // Each MESSAGE_BEEPS entry is split into its number and its title. Every entry becomes a map
      // with n and title, followed by the selected beep and the default beep.
      for ((n, title) in MatrixSyncService.MESSAGE_BEEPS) {
        val item = Arguments.createMap()
        item.putInt("n", n)
        item.putString("title", title)
        options.pushMap(item)
      }
      val result = Arguments.createMap()
      result.putArray("options", options)
      result.putInt("selected", MatrixSyncService.getMessageBeep(reactApplicationContext))
      result.putInt("default", MatrixSyncService.DEFAULT_BEEP)
      promise.resolve(result)
    } catch (e: Exception) {
      Log.w(TAG, "getMessageBeeps failed: ${e.message}")
      promise.resolve(null)
    }
  }

  /**
   * Passes the service's return value straight to JavaScript, with no try block around it.
   */
  @ReactMethod
  fun setMessageBeep(n: Int, promise: Promise) {
    promise.resolve(MatrixSyncService.setMessageBeep(reactApplicationContext, n))
  }

  /** Проиграть звук сообщения [n] для предпросмотра; false — если такого нет. */
  @ReactMethod
  fun playMessageBeep(n: Int, promise: Promise) {
    try {
      // Only numbers listed in MESSAGE_BEEPS are played. Anything else resolves false before any
      // ringtone is touched.
      if (MatrixSyncService.MESSAGE_BEEPS.none { it.first == n }) {
        promise.resolve(false)
        return
      }
      // The earlier preview is stopped first, so quickly trying several sounds never plays two at
      // once.
      beepPreview?.stop()
      val ringtone = RingtoneManager.getRingtone(
        reactApplicationContext,
        MatrixSyncService.beepUri(reactApplicationContext, n),
      )
      // If getRingtone returns null, nothing plays, beepPreview becomes null and the result is
      // false.
      ringtone?.play()
      beepPreview = ringtone
      promise.resolve(ringtone != null)
    } catch (e: Exception) {
      Log.w(TAG, "playMessageBeep failed: ${e.message}")
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun getRoomNotificationSound(roomId: String, promise: Promise) {
    try {
      // On any error the room falls back to sound index 0.
      promise.resolve(MatrixSyncService.getRoomSoundIndex(reactApplicationContext, roomId))
    } catch (_: Exception) {
      promise.resolve(0)
    }
  }

  /** Убрать уведомление комнаты (id — хеш roomId). */
  @ReactMethod
  fun cancelRoomNotification(roomId: String, promise: Promise) {
    try {
      // Cancels the untagged notification whose id equals roomId.hashCode(). Because different
      // room ids can share a hash, this id is not guaranteed to be unique.
      NotificationManagerCompat.from(reactApplicationContext).cancel(roomId.hashCode())
      promise.resolve(true)
    } catch (e: Exception) {
      Log.w(TAG, "cancelRoomNotification failed: ${e.message}")
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun setRoomNotificationSound(roomId: String, index: Int, promise: Promise) {
    try {
      // The index is passed on without any range check here.
      MatrixSyncService.setRoomSoundIndex(reactApplicationContext, roomId, index)
      promise.resolve(true)
    } catch (e: Exception) {
      Log.w(TAG, "setRoomNotificationSound failed: ${e.message}")
      promise.resolve(false)
    }
  }

  /**
   * Both public gallery methods share saveToGallery and differ only in the isVideo flag.
   */
  @ReactMethod
  fun saveImageToGallery(filePath: String, mimeType: String, displayName: String, promise: Promise) {
    saveToGallery(filePath, mimeType, displayName, false, promise)
  }

  @ReactMethod
  fun saveVideoToGallery(filePath: String, mimeType: String, displayName: String, promise: Promise) {
    saveToGallery(filePath, mimeType, displayName, true, promise)
  }

  // Сохранение в галерею — в отдельном потоке.
  private fun saveToGallery(
    filePath: String,
    mimeType: String,
    displayName: String,
    isVideo: Boolean,
    promise: Promise,
  ) {
    // A new thread is started for every call. The promise is settled from that thread with
    // GallerySaver's result, or rejected with gallery_save_failed.
    Thread {
      try {
        val saved = GallerySaver.save(reactApplicationContext, filePath, mimeType, displayName, isVideo)
        promise.resolve(saved)
      } catch (e: Exception) {
        Log.w(TAG, "saveToGallery(isVideo=$isVideo) failed: ${e.message}")
        promise.reject("gallery_save_failed", e.message, e)
      }
    }.start()
  }

  /** Ужать картинку в JPEG: длинная сторона не больше [maxSide], размер не
   *  больше [maxBytes]; вернуть путь к файлу в кэше. */
  @ReactMethod
  fun compressJpeg(path: String, maxSide: Int, maxBytes: Int, promise: Promise) {
    Thread {
      try {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        // The first decode reads only the image size and allocates no pixels. A file that cannot
        // be read as an image leaves the size at 0 or below and is rejected.
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
          throw IllegalArgumentException("не картинка")
        }
        // Грубое уменьшение степенью двойки при декодировании.
        var sample = 1
        // The loop finds the largest power-of-two sample that still keeps the long side at or
        // above maxSide. Example: for 4000x3000 and maxSide 1280, 4000/2 = 2000 is still big
        // enough so sample becomes 2, but 4000/4 = 1000 is too small, so the loop stops at 2. If
        // the long side is already below 2 * maxSide, sample stays 1.
        while (true) {
          val next = sample * 2
          if (maxOf(bounds.outWidth, bounds.outHeight) / next < maxSide) break
          sample = next
        }
        val decodeOptions = BitmapFactory.Options()
        decodeOptions.inSampleSize = sample
        // With sample 2 the decoded bitmap is about 2000x1500. The exact fit to maxSide happens
        // later in the scaling loop.
        var bitmap = BitmapFactory.decodeFile(path, decodeOptions)
          ?: throw IllegalArgumentException("не декодируется")

        // Only the three plain rotation tags turn the image. Normal, mirrored, transposed and
        // missing orientations all leave it as it is.
        val degrees = when (
          ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        ) {
          ExifInterface.ORIENTATION_ROTATE_180 -> 180f
          ExifInterface.ORIENTATION_ROTATE_90 -> 90f
          ExifInterface.ORIENTATION_ROTATE_270 -> 270f
          else -> 0f
        }
        if (degrees != 0f) {
          val matrix = Matrix()
          matrix.postRotate(degrees)
          // createBitmap can return the same object. The original is recycled only if a new bitmap
          // was made, so the one still in use is never freed.
          val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
          if (rotated != bitmap) bitmap.recycle()
          bitmap = rotated
        }

        // До четырёх попыток: перебор качества, затем уменьшение стороны на четверть.
        var side = maxSide.toFloat()
        var bytes: ByteArray? = null
        // The target side shrinks by a quarter after each failed attempt. Starting from 1280 the
        // attempts use 1280, 960, 720 and 540.
        for (attempt in 0 until 4) {
          // The scale never goes above 1, so images smaller than the target are never enlarged. In
          // the example, 1280/2000 = 0.64 gives 1280x960.
          val scale = minOf(1f, side / maxOf(bitmap.width, bitmap.height))
          val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
              bitmap,
              (bitmap.width * scale).toInt().coerceAtLeast(1),
              (bitmap.height * scale).toInt().coerceAtLeast(1),
              true,
            )
          } else {
            bitmap
          }
          // For each size, quality goes down from 85 to 40. The first output that fits within
          // maxBytes wins, and the loop stops.
          for (quality in intArrayOf(85, 75, 65, 55, 45, 40)) {
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (out.size() <= maxBytes) {
              bytes = out.toByteArray()
              break
            }
          }
          // A scaled copy is freed after each attempt. The base bitmap is kept, because the next
          // attempt scales from it again.
          if (scaled != bitmap) scaled.recycle()
          if (bytes != null) break
          side *= 0.75f
        }
        // If all four sizes at all six quality levels are still too large, this throws and the
        // promise is rejected.
        bitmap.recycle()
        val data = bytes ?: throw IllegalStateException("не удалось ужать")
        // Every call writes to the same file name in the cache directory, so each result replaces
        // the previous one. The path should be used before the next compression starts.
        val file = File(reactApplicationContext.cacheDir, "car-photo-upload.jpg")
        file.writeBytes(data)
        promise.resolve(file.absolutePath)
      } catch (e: Throwable) {
        // Throwable is caught so that errors such as running out of memory while decoding also
        // reject, instead of leaving the promise unsettled.
        promise.reject("compress_failed", e.message ?: "compress_failed")
      }
    }.start()
  }

  /** HMAC-SHA256 от [message] ключом [key], в hex. */
  @ReactMethod
  fun hmacSha256(key: String, message: String, promise: Promise) {
    try {
      // Key and message are both encoded as UTF-8 bytes before hashing.
      val mac = Mac.getInstance("HmacSHA256")
      mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
      val digest = mac.doFinal(message.toByteArray(Charsets.UTF_8))
      // Each digest byte becomes two lowercase hex digits. The 32-byte SHA-256 output therefore
      // gives a 64-character string.
      promise.resolve(digest.joinToString("") { "%02x".format(it) })
    } catch (e: Throwable) {
      promise.reject("hmac_failed", e.message ?: "hmac_failed")
    }
  }

  /**
   * The pending promises live in the companion object, not in a module instance. Code outside the
   * module can therefore settle them through the deliver functions, and they are shared by every
   * module instance.
   */
  companion object {
    private const val TAG = "AppConfig"
    private const val ToneDurationMs = 400
    private const val ToneVolumePercent = 60

    @Volatile private var pendingCircle: Promise? = null
    @Volatile private var pendingQr: Promise? = null

    /** Разрешить ожидающий промис сканера результатом и очистить его, чтобы
     *  он разрешался ровно один раз; без ожидающего промиса ничего не делает. */
    fun deliverQrResult(value: String?) {
      // Reading and clearing the field are two separate steps with no lock. The clear happens
      // before resolve, so a repeated delivery finds null and returns.
      val p = pendingQr ?: return
      pendingQr = null
      // Exceptions from resolve are swallowed, so delivering a result never crashes the caller.
      try { p.resolve(value) } catch (_: Exception) {}
    }

    /** То же для записи кружка: путь к файлу или null. */
    fun deliverCircleResult(path: String?) {
      // A null path is delivered as-is, so JavaScript receives null when no recording was made.
      val p = pendingCircle ?: return
      pendingCircle = null
      try { p.resolve(path) } catch (_: Exception) {}
    }
  }
}
