package com.zenrimex.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's own ReactHost, as MainApplication builds it. */
val host: ReactHost get() = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost

/** Calls a native module as the JS side does and waits (idling the main looper) until its promise
 *  settles. */
fun js(module: String, method: String, vararg args: Any?): ReactHost.JsPromise {
  val promise = host.callNativeModule(module, method, *args)
  val end = System.currentTimeMillis() + 10_000
  while (!promise.await(0)) {
    shadowOf(Looper.getMainLooper()).idle()
    check(System.currentTimeMillis() < end) { "$module.$method never settled" }
    Thread.sleep(5)
  }
  return promise
}

/** The application Robolectric built from the manifest. */
val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

/** A content provider answering each query with [rows] (values by column, as projected) and each
 *  getType with [type]; register it with [provide]. */
class Rows : ContentProvider() {
  var rows = listOf<Map<String, Any?>>()
  var type: String? = null
  override fun onCreate() = true
  override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
    MatrixCursor(p).apply { rows.forEach { r -> addRow(p!!.map { r[it] }) } }
  override fun getType(u: Uri) = type
  override fun insert(u: Uri, v: ContentValues?): Uri? = null
  override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
  override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
}

fun provide(authority: String, type: String? = null, vararg rows: Map<String, Any?>) {
  Robolectric.buildContentProvider(Rows::class.java).create(authority).get().also {
    it.rows = rows.toList()
    it.type = type
  }
}
