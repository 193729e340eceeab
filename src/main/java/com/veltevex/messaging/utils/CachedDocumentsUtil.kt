/*
 * Copies content picked through a Uri into an "attachments" folder under the app cache and returns
 * the path of the copy. handleUri maps the MIME type to an extension, names the file from the
 * current time and streams the bytes across. The folder's File is kept in a companion field, so
 * every call in the process shares it. clearCachedDocuments empties that folder.
 */
package com.veltevex.messaging.utils

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.veltevex.messaging.MessagingApp
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream

class CachedDocumentsUtil {

    companion object {
        /**
         * Filled by getDir on first use and reused for the rest of the process.
         */
        private var cacheDir: File? = null

        /**
         * These lists match the MIME cases in handleUri; any type outside them makes handleUri
         * return null.
         */
        val imageMimeTypes = arrayOf(
            "image/jpeg",
            "image/png",
            "image/svg+xml")

        val documentsMimeTypes = arrayOf(
            "text/plain",
            "text/rtf",
            "application/pdf",
            "application/msword",
            "application/vnd.ms-excel",
            "application/vnd.google-earth.kml+xml",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        )

        /**
         * Returns the absolute path of the copy, or null after showing a toast when the type is
         * unsupported or the content cannot be opened.
         */
        fun handleUri(context: Context, uri: Uri): String? {
            val currentMimeType = context.contentResolver.getType(uri)
            val extension = when (currentMimeType) {
                "text/plain" -> ".txt"
                "text/rtf" -> ".rtf"
                "application/pdf" -> ".pdf"
                "application/msword" -> ".doc"
                "application/vnd.ms-excel" -> ".xls"
                "application/vnd.google-earth.kml+xml" -> ".kml"
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> ".docx"
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> ".xlsx"
                "image/jpeg" -> ".jpg"
                "image/png" -> ".png"
                "image/svg+xml" -> ".svg"
                else -> null
            }
            return try {
                if (extension == null)
                    // This throw sends unsupported types down the same toast-and-null path as
                    // unreadable content.
                    throw FileNotFoundException()
                val stream = context.contentResolver.openInputStream(uri)!!
                copyStreamToFile(stream, getFile(context, extension)).absolutePath
            } catch (e: FileNotFoundException) {
                Toast.makeText(context, "Error, file has a private access.", Toast.LENGTH_LONG).show()
                null
            }
        }

        fun getFile(context: Context, extension: String): File {
            // The name is the millisecond clock plus the extension, so a PDF copied at millisecond
            // 1234 becomes "1234.pdf".
            return File(getDir(context).absolutePath, "${System.currentTimeMillis()}$extension")
        }

        private fun getDir(c: Context): File {
            var cache = cacheDir
            if (cache == null) {
                cache = File(c.cacheDir, "attachments")
                // mkdir just returns false when the folder already exists, so it is safe to
                // repeat.
                cache.mkdir()
                cacheDir = cache
            }
            return cache
        }

        fun clearCachedDocuments() {
            // getDir finds the folder even when nothing has used it yet in this process, so files
            // left from an earlier one are deleted too.
            getDir(MessagingApp.applicationContext).listFiles()?.forEach {
                // Only direct children are removed, and a failed delete is ignored.
                it.delete()
            }
        }

        private fun copyStreamToFile(inputStream: InputStream, outputFile: File): File {
            // The use blocks close both streams, even when a read or write throws.
            inputStream.use { input ->
                val outputStream = FileOutputStream(outputFile)
                outputStream.use { output ->
                    val buffer = ByteArray(4 * 1024) // buffer size
                    while (true) {
                        val byteCount = input.read(buffer)
                        // read returns -1 at end of stream, which ends the copy.
                        if (byteCount < 0) break
                        output.write(buffer, 0, byteCount)
                    }
                    output.flush()
                }
            }
            return outputFile
        }

    }
}
