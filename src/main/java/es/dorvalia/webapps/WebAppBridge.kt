/*
 * Exposes methods that page JavaScript calls to toggle pull-to-refresh and to save blob downloads
 * into the shared Downloads collection in chunks. Each download is a session. beginBlobDownload
 * inserts a pending MediaStore entry and opens its stream, appendBlobDownload writes Base64
 * chunks, and finishBlobDownload or failBlobDownload ends the session. The map of open sessions is
 * the shared state. A failed start is reported to the page only as an empty id.
 */
package es.dorvalia.webapps

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal class WebAppBridge(
    private val activity: Activity,
    private val onPullRefreshStateChanged: (Boolean) -> Unit
) {
    /**
     * A concurrent map is used because JavaScript interface calls arrive on a WebView background
     * thread, not the main thread. Keys are random UUID strings handed back to the page.
     */
    private val downloadSessions = ConcurrentHashMap<String, DownloadSession>()

    @JavascriptInterface
    fun setPullRefreshEnabled(enabled: Boolean) {
        // The callback runs on the bridge's calling thread, not the main thread.
        onPullRefreshStateChanged(enabled)
    }

    @JavascriptInterface
    fun beginBlobDownload(filename: String?, mimeType: String?): String {
        // Returns the new session id. Returns "" when the insert yields no URI, the stream cannot
        // be opened, or any exception is thrown.
        return try {
            val safeFilename = sanitizeFilename(filename)
            val safeMimeType = mimeType?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
            // The entry stays pending until the download is finished.
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, safeFilename)
                put(MediaStore.Downloads.MIME_TYPE, safeMimeType)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val resolver = activity.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return ""
            val stream = resolver.openOutputStream(uri)
            if (stream == null) {
                // Deleting the just-inserted pending row means a failed open leaves nothing behind
                // in Downloads.
                resolver.delete(uri, null, null)
                return ""
            }
            val sessionId = UUID.randomUUID().toString()
            downloadSessions[sessionId] = DownloadSession(uri, stream, safeFilename)
            sessionId
        } catch (error: Exception) {
            ""
        }
    }

    @JavascriptInterface
    fun appendBlobDownload(sessionId: String, base64Data: String?) {
        // Unknown or already-ended ids are ignored. A bad chunk or write error ends the session
        // through failBlobDownload, so later chunks for that id are ignored too.
        val session = downloadSessions[sessionId] ?: return
        try {
            val bytes = Base64.decode(base64Data.orEmpty(), Base64.DEFAULT)
            session.stream.write(bytes)
        } catch (error: Exception) {
            failBlobDownload(sessionId)
        }
    }

    @JavascriptInterface
    fun finishBlobDownload(sessionId: String) {
        // The entry is removed before closing, so a second finish or fail call for the same id
        // does nothing.
        val session = downloadSessions.remove(sessionId) ?: return
        try {
            session.stream.close()
            val values = ContentValues().apply {
                // Clearing IS_PENDING makes the completed file visible to other apps.
                put(MediaStore.Downloads.IS_PENDING, 0)
            }
            activity.contentResolver.update(session.uri, values, null, null)
            // A Toast needs the UI thread, and bridge calls arrive on another thread.
            activity.runOnUiThread {
                Toast.makeText(activity, "Descargado ${session.filename}", Toast.LENGTH_SHORT).show()
            }
        } catch (error: Exception) {
            // If closing or the update fails, the partial entry is removed.
            activity.contentResolver.delete(session.uri, null, null)
        }
    }

    @JavascriptInterface
    fun failBlobDownload(sessionId: String) {
        val session = downloadSessions.remove(sessionId) ?: return
        try {
            // Close errors are swallowed because the entry is deleted right after.
            session.stream.close()
        } catch (error: Exception) {
        }
        activity.contentResolver.delete(session.uri, null, null)
    }

    /**
     * Keeps only the text after the last / or \ and strips CR, LF and NUL characters; for example,
     * "a/b\c.txt\n" gives "c.txt". A blank result becomes download.bin.
     */
    private fun sanitizeFilename(filename: String?): String {
        val raw = filename.orEmpty()
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .replace(Regex("[\\r\\n\\u0000]"), "")
            .trim()
        return raw.ifBlank { "download.bin" }
    }

    private data class DownloadSession(
        val uri: Uri,
        val stream: OutputStream,
        val filename: String
    )
}
