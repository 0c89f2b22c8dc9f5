/*
 * Robolectric tests of the two download paths. The first is a WebView download event, which must
 * become a DownloadManager request, or a started view intent for non-HTTP links. The second is the
 * page bridge's chunked blob session, which writes into a media store entry. The blob tests
 * install FakeMediaStore before launching so that inserts land in its rows. They drive the bridge
 * in its required order: begin, any number of appends, then finish or fail.
 */
package es.dorvalia.webapps

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * NO_WRAP keeps each encoded chunk on one line.
     */
    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Test
    fun downloadBecomesADownloadManagerRequest() {
        val screen = TestScreen.launch()
        val url = "https://www.eltiempo.es/informes/parte.pdf"
        // The cookie stored for this same URL must come back as the request's Cookie header, so
        // the download carries the page's session.
        CookieManager.getInstance().setCookie(url, "session=abc")
        screen.shadow.downloadListener.onDownloadStart(url, "TestAgent/1", "attachment; filename=\"parte.pdf\"", "application/pdf", 10)

        val manager = screen.activity.getSystemService(DownloadManager::class.java)
        val request = shadowOf(shadowOf(manager).getRequest(0))
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("TestAgent/1", headers["User-Agent"])
        assertEquals("session=abc", headers["Cookie"])
        assertEquals("application/pdf", request.mimeType)
        // The file must land in the app's own external Downloads folder, named from the filename
        // in the Content-Disposition value.
        val folder = screen.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        assertEquals(File(folder, "parte.pdf").path, request.destination.path)
        assertEquals("Descargando parte.pdf", ShadowToast.getTextOfLatestToast())

        // DownloadManager takes only HTTP/HTTPS, so a data link is opened by another app.
        screen.shadow.downloadListener.onDownloadStart("data:text/plain,hola", "TestAgent/1", null, "text/plain", 4)
        assertEquals(Uri.parse("data:text/plain,hola"), shadowOf(screen.activity).nextStartedActivity.data)
    }

    @Test
    fun blobDownloadIsWrittenInChunksAndPublished() {
        val media = FakeMediaStore.install()
        val bridge = TestScreen.launch().bridge
        // The name carries a parent-directory part and a backslash path. Only its last segment may
        // reach DISPLAY_NAME.
        val session = bridge.beginBlobDownload("../datos\\informe.csv", "text/csv")
        val entry = media.rows.keys.single()
        assertEquals("informe.csv", media.rows.getValue(entry).getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // IS_PENDING stays 1 until finish, so other apps never see a half-written file.
        assertEquals(1, media.rows.getValue(entry).getAsInteger(MediaStore.MediaColumns.IS_PENDING))

        bridge.appendBlobDownload(session, base64("dia,grados\n"))
        bridge.appendBlobDownload(session, base64("lunes,21\n"))
        bridge.finishBlobDownload(session)
        assertEquals(0, media.rows.getValue(entry).getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals("dia,grados\nlunes,21\n", media.file(entry).readText())
        assertEquals("Descargado informe.csv", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blobDownloadFailuresLeaveNoEntry() {
        val media = FakeMediaStore.install()
        val bridge = TestScreen.launch().bridge
        media.full = true
        // While the store refuses inserts, begin reports failure and creates no row.
        assertEquals("", bridge.beginBlobDownload("a.txt", null))

        media.full = false
        val badChunk = bridge.beginBlobDownload(null, null)
        assertEquals("download.bin", media.rows.values.single().getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // A chunk that is not Base64 must make finish drop the entry instead of publishing it.
        // fail must remove its entry too, so the final checks expect no rows and no toast.
        bridge.appendBlobDownload(badChunk, "not base64!")
        bridge.finishBlobDownload(badChunk)
        val failed = bridge.beginBlobDownload("b.txt", "text/plain")
        bridge.failBlobDownload(failed)
        assertTrue(media.rows.isEmpty())
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
