package com.zenrimex.chat

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Сохраняет медиа (изображение/видео) в системную галерею.
 *
 *  • Android 10+ (API 29+) — MediaStore с флагом IS_PENDING: пишем в общую
 *    папку Pictures/А-Чат (или Movies/А-Чат для видео).
 *  • Android 9 и ниже (API < 29) — файл копируется в
 *    Pictures/А-Чат (или Movies/А-Чат) через java.io + MediaScanner.
 *
 * Возвращает content:// URI для MediaStore-пути или file:// для legacy,
 * чтобы JS-сторона могла показать пользователю «вот куда сохранилось».
 */
object GallerySaver {
    private const val TAG = "GallerySaver"
    const val ALBUM = "А-Чат"

    @Throws(IOException::class)
    fun save(
        context: Context,
        sourcePath: String,
        mimeType: String,
        displayName: String,
        isVideo: Boolean = false,
    ): String {
        val src = File(sourcePath.removePrefix("file://"))
        if (!src.exists()) {
            throw IllegalArgumentException("Файл не найден: $sourcePath")
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveViaMediaStore(context, src, mimeType, displayName, isVideo)
        } else {
            saveLegacy(context, src, displayName, isVideo)
        }
    }

    @Throws(IOException::class)
    private fun saveViaMediaStore(
        context: Context,
        src: File,
        mimeType: String,
        displayName: String,
        isVideo: Boolean,
    ): String {
        val resolver = context.contentResolver
        val collection = if (isVideo)
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val relativeDir = if (isVideo)
            Environment.DIRECTORY_MOVIES
        else
            Environment.DIRECTORY_PICTURES

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$relativeDir/$ALBUM")
            // DATE_ADDED is stored in seconds, so the milliseconds are divided by 1000.
            put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            // IS_PENDING = 1 keeps the row hidden from other apps until the bytes are written and
            // the flag is cleared below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values)
            ?: throw IllegalStateException("MediaStore.insert вернул null")
        try {
            // A null stream is turned into an exception inside the try, so the inserted row is
            // deleted as for any other write failure.
            resolver.openOutputStream(uri, "w")?.use { out ->
                FileInputStream(src).use { input -> input.copyTo(out) }
            } ?: throw IllegalStateException("openOutputStream вернул null")
        } catch (e: Exception) {
            // Не оставляем в галерее недописанную запись.
            runCatching { resolver.delete(uri, null, null) }
            // runCatching swallows any failure during cleanup, so the original write error is the
            // one that is rethrown.
            throw e
        }
        val commit = ContentValues().apply {
            put(MediaStore.MediaColumns.IS_PENDING, 0)
        }
        // Clearing the flag publishes the item; the returned row count is not checked.
        resolver.update(uri, commit, null, null)
        Log.i(TAG, "saved -> $uri")
        return uri.toString()
    }

    @Throws(IOException::class)
    private fun saveLegacy(
        context: Context,
        src: File,
        displayName: String,
        isVideo: Boolean,
    ): String {
        // Создаём папку вручную и копируем файл.
        val baseDir = Environment.getExternalStoragePublicDirectory(
            if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        )
        val sub = File(baseDir, ALBUM)
        if (!sub.exists() && !sub.mkdirs()) {
            throw IllegalStateException("Не удалось создать папку ${sub.absolutePath}")
        }
        val dst = File(sub, displayName)
        // Appending the separator makes the prefix check match only children of the album folder,
        // not a sibling such as А-Чат2. A displayName like ../x.jpg resolves outside the folder
        // and is refused.
        val basePath = sub.canonicalPath + File.separator
        if (!dst.canonicalPath.startsWith(basePath)) {
            throw IllegalArgumentException("Недопустимое имя файла: $displayName")
        }
        // An existing file with the same name is overwritten.
        FileOutputStream(dst).use { out ->
            FileInputStream(src).use { input -> input.copyTo(out) }
        }
        // Уведомляем MediaScanner, чтобы файл сразу появился в Галерее.
        MediaScannerConnection.scanFile(
            context, arrayOf(dst.absolutePath), null, null
        )
        Log.i(TAG, "saved (legacy) -> ${dst.absolutePath}")
        return Uri.fromFile(dst).toString()
    }
}
