package com.facebook.react

import android.app.Activity
import android.content.Context
import android.widget.TextView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Stand-in for React Native's ReactHost. The real runtime runs the app's JS bundle on Hermes; this
 * one creates the native modules from the packages, as the runtime does, and plays the JS side:
 * where the system property `react.script` names a file, it runs it on a thread of its own, one
 * native module call a line (`AppConfig.hmacSha256 "key" "message"`: JSON arguments, a promise
 * appended), awaiting each promise and printing what it resolved or rejected. A line with only a
 * module's name prints its constants; lines starting with `//` are comments.
 */
class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  val reactContext: ReactApplicationContext by lazy { ReactApplicationContext(context) }

  val nativeModules: Map<String, NativeModule> by lazy {
    packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.getName() }
  }

  /** The thread running the JS script, once one was started. */
  @Volatile var scriptThread: Thread? = null
    private set

  /** Shows [componentName] in [activity] and starts the JS side. */
  fun startSurface(activity: Activity, componentName: String?) {
    activity.setContentView(TextView(activity).apply { text = componentName })
    reactContext.currentActivity = activity
    nativeModules // created at start, as the runtime creates them
    val script = System.getProperty("react.script")
    if (script != null && scriptThread == null) {
      scriptThread = Thread({ runScript(File(script)) }, "js").apply { start() }
    }
  }

  fun onHostResume(activity: Activity) {
    reactContext.currentActivity = activity
  }

  fun onHostDestroy(activity: Activity) {
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
  }

  /** Calls [method] of [module] as JS does: [args] converted to its parameter types, a promise
   *  appended. */
  fun callNativeModule(module: String, method: String, vararg args: Any?): JsPromise {
    val target = nativeModules[module] ?: throw IllegalArgumentException("no native module $module")
    val m = target.javaClass.methods.firstOrNull {
      it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
    } ?: throw IllegalArgumentException("no method $module.$method")
    val types = m.parameterTypes
    require(types.size == args.size + 1) { "$module.$method takes ${types.size - 1} arguments" }
    val promise = JsPromise()
    try {
      m.invoke(target, *Array(args.size) { convert(args[it], types[it]) }, promise)
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    return promise
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null || value == JSONObject.NULL -> null
    type == Int::class.javaPrimitiveType -> (value as Number).toInt()
    type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
    type == ReadableArray::class.java ->
      JavaOnlyArray(if (value is JSONArray) List(value.length()) { value.opt(it) } else value as List<*>)
    type == String::class.java -> value.toString()
    else -> value
  }

  private fun runScript(file: File) {
    for (line in file.readLines().map { it.trim() }) {
      if (line.isEmpty() || line.startsWith("//")) continue
      val name = line.substringBefore(' ')
      try {
        if ('.' !in name) {
          val constants = (nativeModules[name] as ReactContextBaseJavaModule).getConstants()
          println("JS: $name = ${JSONObject(constants ?: emptyMap<String, Any>())}")
          continue
        }
        val args = ArrayList<Any?>()
        val tokens = JSONTokener(line.substringAfter(' ', ""))
        while (tokens.nextClean() != 0.toChar()) {
          tokens.back()
          args.add(tokens.nextValue())
        }
        val promise = callNativeModule(name.substringBefore('.'), name.substringAfter('.'), *args.toTypedArray())
        println("JS: $line -> ${promise.describe(SCRIPT_WAIT_SECONDS)}")
      } catch (e: Throwable) {
        println("JS: $line -> threw $e")
      }
    }
  }

  /** The JS side's promise: settled once, by the first resolve or reject. */
  class JsPromise : Promise {
    private val settled = CountDownLatch(1)
    @Volatile var value: Any? = null
      private set
    @Volatile var rejection: String? = null
      private set

    override fun resolve(value: Any?) = settle(value, null)

    override fun reject(code: String?, message: String?) = settle(null, "$code: $message")

    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)

    @Synchronized
    private fun settle(value: Any?, rejection: String?) {
      if (settled.count == 0L) return
      this.value = value
      this.rejection = rejection
      settled.countDown()
    }

    fun await(seconds: Long): Boolean = settled.await(seconds, TimeUnit.SECONDS)

    fun describe(seconds: Long): String = when {
      !await(seconds) -> "no answer within $seconds s"
      rejection != null -> "rejected $rejection"
      else -> "resolved ${Arguments.show(value)}"
    }
  }

  private companion object {
    const val SCRIPT_WAIT_SECONDS = 60L
  }
}
