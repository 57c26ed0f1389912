package com.zenrimex.chat

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// NativeTelemetry — журнал нативных событий в отдельном SharedPreferences ("mx_telemetry").
// События "native.call.*" идут в кольцо KEY_CALLS, остальные — в KEY; drain() отдаёт
// все накопленные события одной JSON-строкой и очищает оба ключа.
object NativeTelemetry {
    // Выключатель телеметрии: при false log()/logAsync() ничего не пишут.
    private const val ENABLED = false

    private const val PREFS = "mx_telemetry"
    private const val KEY = "events"
    private const val KEY_CALLS = "events_calls"
    private const val CALL_PREFIX = "native.call."
    private const val MAX = 200
    // Отдельное кольцо для звонковых событий.
    private const val MAX_CALLS = 200

    // Синхронная запись; любые ошибки глотаются, чтобы телеметрия не роняла вызывающий код.
    @Synchronized
    fun log(ctx: Context, event: String, data: Map<String, Any?> = emptyMap()) {
        // With ENABLED false this returns at once. drain() still reads and clears whatever is
        // already stored.
        if (!ENABLED) return
        try {
            // Call events get their own ring, so general events cannot push them out; each ring is
            // capped separately.
            val routeKey = if (event.startsWith(CALL_PREFIX)) KEY_CALLS else KEY
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val cur = prefs.getString(routeKey, null)
            var arr = if (cur.isNullOrEmpty()) JSONArray() else {
                // Stored JSON that fails to parse is discarded, and the ring restarts empty.
                try { JSONArray(cur) } catch (e: Exception) { JSONArray() }
            }
            val d = JSONObject()
            // Null values are omitted rather than stored as JSON null.
            for ((k, v) in data) if (v != null) d.put(k, v)
            arr.put(JSONObject().put("t", System.currentTimeMillis()).put("e", event).put("d", d))
            val max = if (routeKey == KEY_CALLS) MAX_CALLS else MAX
            if (arr.length() > max) {
                val trimmed = JSONArray()
                // Keeps only the newest max entries: with 201 entries and max 200, the loop starts
                // at index 1 and drops index 0.
                var i = arr.length() - max
                while (i < arr.length()) { trimmed.put(arr.opt(i)); i++ }
                arr = trimmed
            }
            prefs.edit().putString(routeKey, arr.toString()).apply()
        } catch (e: Throwable) {
            // Ошибки телеметрии игнорируются.
        }
    }

    // Та же запись, но в отдельном daemon-потоке, без блокировки вызывающего.
    fun logAsync(ctx: Context, event: String, data: Map<String, Any?> = emptyMap()) {
        if (!ENABLED) return
        // Only the application context is captured, so the thread holds no activity reference.
        val app = ctx.applicationContext
        try {
            // Threads serialize on the lock but may run out of call order; drain() restores order
            // by "t".
            Thread { log(app, event, data) }.apply {
                isDaemon = true
                start()
            }
        } catch (e: Throwable) {
            // Не удалось создать поток — событие теряется.
        }
    }

    // Возвращает все накопленные события (отсортированные по времени "t") одной
    // JSON-строкой и очищает оба ключа; при ошибке — "[]".
    @Synchronized
    fun drain(ctx: Context): String {
        return try {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val merged = ArrayList<JSONObject>()
            for (routeKey in arrayOf(KEY, KEY_CALLS)) {
                val cur = prefs.getString(routeKey, null)
                if (cur.isNullOrEmpty()) continue
                try {
                    val arr = JSONArray(cur)
                    for (i in 0 until arr.length()) {
                        val ev = arr.optJSONObject(i) ?: continue
                        merged.add(ev)
                    }
                } catch (e: Exception) {
                    // Битый ключ пропускаем, остальные читаем дальше.
                }
            }
            if (merged.isEmpty()) {
                // Both keys are cleared even when they held only unparseable JSON, so a broken
                // ring is not reread on every drain.
                prefs.edit().remove(KEY).remove(KEY_CALLS).apply()
                "[]"
            } else {
                if (merged.size > 1) {
                    // sortBy is stable, so events with equal "t" keep KEY-before-KEY_CALLS order.
                    merged.sortBy { it.optLong("t", 0L) }
                }
                val out = JSONArray()
                for (event in merged) out.put(event)
                prefs.edit().remove(KEY).remove(KEY_CALLS).apply()
                out.toString()
            }
        } catch (e: Throwable) {
            "[]"
        }
    }
}
