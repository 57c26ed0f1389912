package com.zenrimex.chat

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Маскировка мата в тексте чата.
 *
 *  Настройки (on/dict) хранятся в SharedPreferences; dict — JSON с разделами
 *  `ru` и `en`. Кириллические слова проверяются по `ru`, чисто латинские —
 *  по `en` и по `ru` (через замену похожих символов на кириллицу).
 *  Звездочек всегда ровно N (по длине слова). */
object ProfanityMask {
    const val PREFS = "mx_profanity"
    const val K_ON  = "on"
    const val K_DICT = "dict"

    private val WORD = Regex("[A-Za-zА-Яа-яЁё0-9@$]+")
    private val HAS_CYR = Regex("[А-Яа-яЁё]")
    private val ONLY_LATIN = Regex("^[a-z0-9@$]+$")

    // кириллические двойники латинских букв и цифр
    private val TO_CYR: Map<Char, Char> = mapOf(
        'a' to 'а', 'c' to 'с', 'e' to 'е', 'h' to 'н', 'k' to 'к',
        'm' to 'м', 'o' to 'о', 'p' to 'р', 't' to 'т', 'x' to 'х',
        'y' to 'у', 'u' to 'и', '0' to 'о', '3' to 'з', '4' to 'ч',
        '6' to 'б', '@' to 'а',
    )
    // латинские для обратной замены
    private val TO_LAT: Map<Char, Char> = mapOf(
        '0' to 'o', '1' to 'i', '3' to 'e', '4' to 'a', '5' to 's',
        '7' to 't', '@' to 'a', '$' to 's',
    )

    /**
     * apply() writes to disk in the background, but the in-memory prefs update at once, so a later
     * display() already sees the new values.
     */
    fun save(context: Context, on: Boolean, dictJson: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(K_ON, on).putString(K_DICT, dictJson).apply()
    }

    /** Прогоняет [text] через маску, если она включена и dict загружен.
     *  Без включённой маски (дефолт) — возвращает вход как есть, без
     *  JSON-парсинга. */
    fun display(context: Context, text: String): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Off by default; while off, or with no stored dict, text comes back unchanged.
        if (!prefs.getBoolean(K_ON, false)) return text
        val json = prefs.getString(K_DICT, null) ?: return text
        val dict = dictFrom(json) ?: return text
        return mask(text, dict)
    }

    private class Ru(
        val anywhere: List<String>,
        val start: List<String>,
        val whole: Set<String>,
        val prefixes: List<String>,
    )
    private class En(
        val anywhere: List<String>,
        val start: List<String>,
        val whole: Set<String>,
    )
    private class Dict(val ru: Ru, val en: En)

    @Volatile private var cachedJson: String? = null
    @Volatile private var cached: Dict? = null

    private fun dictFrom(json: String): Dict? {
        // The cache is keyed on the exact JSON string. A failed parse is not cached, so invalid
        // JSON is parsed again on each call.
        if (json == cachedJson) return cached
        return try {
            val o = JSONObject(json)
            val ru = o.getJSONObject("ru")
            val en = o.getJSONObject("en")
            fun JSONArray.strs(): List<String> = List(length()) { getString(it) }
            val d = Dict(
                Ru(
                    anywhere = ru.getJSONArray("anywhere").strs(),
                    start = ru.getJSONArray("start").strs(),
                    whole = ru.getJSONArray("whole").strs().toSet(),
                    prefixes = ru.getJSONArray("prefixes").strs(),
                ),
                En(
                    anywhere = en.getJSONArray("anywhere").strs(),
                    start = en.getJSONArray("start").strs(),
                    whole = en.getJSONArray("whole").strs().toSet(),
                ),
            )
            // Set only after every section parsed; the dict before its key, so a reader that sees
            // the key also sees the dict.
            cached = d; cachedJson = json; d
        } catch (_: Exception) {
            // Any missing section or key disables masking entirely; display() then returns the raw
            // text.
            null
        }
    }

    private fun collapse(s: String): String {
        val sb = StringBuilder()
        // Squeezes runs of one character, e.g. "heeello" → "helo".
        for (ch in s) if (sb.isEmpty() || sb[sb.length - 1] != ch) sb.append(ch)
        return sb.toString()
    }

    private fun variants(s: String): List<String> {
        val c = collapse(s)
        // Checks the word as typed, and its collapsed form only when that differs.
        return if (c == s) listOf(s) else listOf(s, c)
    }

    private fun ruMatch(word: String, d: Ru): Boolean {
        // Folds ё to е, so entries containing ё never match. Latin look-alikes and digits become
        // Cyrillic, e.g. "p0" → "ро".
        val mapped = word.replace('ё', 'е').map { TO_CYR[it] ?: it }.joinToString("")
        for (v in variants(mapped)) {
            if (v in d.whole) return true
            if (d.anywhere.any { v.contains(it) }) return true
            // The word must begin with a prefix, and the rest must begin with a `start` entry.
            for (p in d.prefixes) if (v.startsWith(p) && d.start.any { v.substring(p.length).startsWith(it) }) return true
        }
        return false
    }

    private fun enMatch(word: String, d: En): Boolean {
        // Turns digits and @/$ into letters, e.g. "h3ll0" → "hello".
        val mapped = word.map { TO_LAT[it] ?: it }.joinToString("")
        for (v in variants(mapped)) {
            if (v in d.whole) return true
            if (d.anywhere.any { v.contains(it) }) return true
            if (d.start.any { v.startsWith(it) }) return true
        }
        return false
    }

    private fun isProfane(word: String, d: Dict): Boolean {
        // Lowercased once, so dict entries must be lowercase to match.
        val low = word.lowercase()
        return when {
            // Any Cyrillic letter sends the word to `ru` only.
            HAS_CYR.containsMatchIn(low) -> ruMatch(low, d.ru)
            low.matches(ONLY_LATIN) -> enMatch(low, d.en) || ruMatch(low, d.ru)
            else -> false
        }
    }

    private fun mask(text: String, d: Dict): String =
        WORD.replace(text) { m ->
            val w = m.value
            // The mask keeps the word's length. Characters outside WORD (spaces, punctuation) are
            // never touched.
            if (isProfane(w, d)) "*".repeat(w.length) else w
        }
}
