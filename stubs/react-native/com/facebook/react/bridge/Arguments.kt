package com.facebook.react.bridge

import org.json.JSONArray
import org.json.JSONObject

/** Stand-in for React Native's ReadableArray. */
interface ReadableArray {
  fun size(): Int

  fun getString(index: Int): String?
}

/** Stand-in for React Native's WritableArray. */
interface WritableArray : ReadableArray {
  fun pushString(value: String?)

  fun pushMap(map: ReadableMap?)
}

/** Stand-in for React Native's ReadableMap. */
interface ReadableMap

/** Stand-in for React Native's WritableMap. */
interface WritableMap : ReadableMap {
  fun putInt(key: String, value: Int)

  fun putString(key: String, value: String?)

  fun putArray(key: String, value: ReadableArray?)
}

/** Stand-in for React Native's JavaOnlyArray: an array kept in Java, as JS receives it. */
class JavaOnlyArray(values: List<Any?> = emptyList()) : WritableArray {
  val items = ArrayList(values)

  override fun size() = items.size

  override fun getString(index: Int) = items[index] as String?

  override fun pushString(value: String?) {
    items.add(value)
  }

  override fun pushMap(map: ReadableMap?) {
    items.add(map)
  }

  override fun toString() = Arguments.show(this)
}

/** Stand-in for React Native's JavaOnlyMap: a map kept in Java, as JS receives it. */
class JavaOnlyMap : WritableMap {
  val entries = LinkedHashMap<String, Any?>()

  override fun putInt(key: String, value: Int) {
    entries[key] = value
  }

  override fun putString(key: String, value: String?) {
    entries[key] = value
  }

  override fun putArray(key: String, value: ReadableArray?) {
    entries[key] = value
  }

  override fun toString() = Arguments.show(this)
}

/** Stand-in for React Native's Arguments: creates the values native modules hand to JS. */
object Arguments {
  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()

  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()

  /** [value] as the JSON value that JS sees. */
  fun toJson(value: Any?): Any = when (value) {
    is JavaOnlyArray -> JSONArray(value.items.map(::toJson))
    is JavaOnlyMap -> JSONObject(value.entries.mapValues { toJson(it.value) })
    else -> value ?: JSONObject.NULL
  }

  /** [value] written as JSON text. */
  fun show(value: Any?): String = JSONArray(listOf(toJson(value))).toString().removeSurrounding("[", "]")
}
