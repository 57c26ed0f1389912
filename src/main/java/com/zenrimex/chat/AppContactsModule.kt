package com.zenrimex.chat

import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.security.MessageDigest

/**
 * Чтение контактов с устройства для контакт-дискавери.
 *
 * Модуль сам разрешение READ_CONTACTS не запрашивает, а только проверяет;
 * если разрешения нет — возвращает отказ NO_PERMISSION.
 *
 * Отдельно умеет считать SHA-256 hex от строк («отпечатки»).
 */
class AppContactsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "AppContacts"

  // Проверяет, выдано ли уже разрешение READ_CONTACTS — без запроса.
  private fun hasContactsPermission(): Boolean =
      ContextCompat.checkSelfPermission(
          reactApplicationContext,
          android.Manifest.permission.READ_CONTACTS
      ) == PackageManager.PERMISSION_GRANTED

  /** Прочитать имена и номера из книги. Без разрешения READ_CONTACTS
   * промис отклоняется с NO_PERMISSION. Записи без номера пропускаются. */
  @ReactMethod
  fun readPhoneNumbers(promise: Promise) {
    // Checked before the worker thread starts, so a missing permission rejects at once without
    // running a query.
    if (!hasContactsPermission()) {
      promise.reject("NO_PERMISSION", "Нет разрешения на контакты")
      return
    }
    // The query and the cursor walk run on a separate thread, and the promise is settled from that
    // thread.
    Thread {
      try {
        val out = Arguments.createArray()
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        // A null cursor from query skips the loop, so the promise resolves with an empty array.
        reactApplicationContext.contentResolver
            .query(uri, projection, null, null, null)
            ?.use { cursor ->
              val nameIdx = cursor.getColumnIndex(
                  ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
              // getColumnIndex returns -1 for an absent column, so both indexes are checked before
              // use.
              val numIdx = cursor.getColumnIndex(
                  ContactsContract.CommonDataKinds.Phone.NUMBER)
              // Each phone row gives one entry: a contact with two numbers yields two entries, and
              // repeated numbers are not merged.
              while (cursor.moveToNext()) {
                val number = if (numIdx >= 0) cursor.getString(numIdx) else null
                if (number.isNullOrBlank()) continue
                val item = Arguments.createMap()
                // A missing name becomes an empty string, so every entry has both keys.
                item.putString("name", if (nameIdx >= 0) (cursor.getString(nameIdx) ?: "") else "")
                item.putString("number", number)
                out.pushMap(item)
              }
            }
        promise.resolve(out)
      } catch (e: SecurityException) {
        // Между проверкой разрешения и запросом оно могло быть отозвано.
        promise.reject("NO_PERMISSION", "Нет разрешения на контакты", e)
      } catch (e: Exception) {
        promise.reject("READ_FAILED", "Не удалось прочитать контакты", e)
      }
    }.start()
  }

  /** SHA-256 hex для каждой строки массива; null считается пустой строкой. */
  @ReactMethod
  fun sha256Hex(values: ReadableArray, promise: Promise) {
    try {
      val out = Arguments.createArray()
      // An empty input resolves with an empty array, and any failure rejects the whole batch.
      for (i in 0 until values.size()) {
        out.pushString(sha256(values.getString(i) ?: ""))
      }
      promise.resolve(out)
    } catch (e: Exception) {
      promise.reject("HASH_FAILED", "Не удалось посчитать отпечатки", e)
    }
  }

  /** Стабильная метка устройства. Сам считает SHA-256 от ANDROID_ID,
   * чтобы сырой ANDROID_ID не покинул нативный слой. Без ANDROID_ID — null. */
  @ReactMethod
  fun deviceMark(promise: Promise) {
    try {
      @Suppress("DEPRECATION")
      val androidId = Settings.Secure.getString(
          reactApplicationContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
      // A null ANDROID_ID and an empty one both resolve null instead of hashing the prefix alone.
      if (androidId.isEmpty()) {
        promise.resolve(null)
        return
      }
      // The fixed prefix makes the mark differ from a bare SHA-256 of ANDROID_ID.
      promise.resolve(sha256("mx-device-mark:" + androidId))
    } catch (e: Exception) {
      // Errors also resolve null, so this method never rejects.
      promise.resolve(null)
    }
  }

  private fun sha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
    // %02x keeps leading zeros: byte 0x0a becomes "0a", so 32 digest bytes always give 64
    // lowercase hex characters.
    return digest.joinToString("") { "%02x".format(it) }
  }
}
