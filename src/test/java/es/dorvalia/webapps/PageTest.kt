/*
 * Robolectric tests for the work around a page load: scripts injected on a finished load, the
 * error view and its retry, the reload keys, and pull-to-refresh. The tests read the WebView
 * shadow's reload count and the scripts that RecordingWebView kept. A change in injection or in
 * reload triggers therefore shows up as a count mismatch.
 */
package es.dorvalia.webapps

import android.os.SystemClock
import android.util.Base64
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageTest {
    /**
     * A host-lookup failure that the tests below feed to onReceivedError.
     */
    private val loadError = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun finishedPageGetsCompatibilityScriptAndProfileCss() {
        val screen = TestScreen.launch()
        screen.finishLoad()

        val css = screen.activity.assets.open("apps/eltiempo/custom.css").readBytes()
        // The first script is the compatibility script and the second carries the profile CSS as
        // Base64. The CSS asset must exist for the read above to succeed.
        assertEquals(2, screen.scripts.size)
        assertTrue(screen.scripts[0].contains("window.__androidWebappCompatInstalled"))
        assertTrue(screen.scripts[1].contains(Base64.encodeToString(css, Base64.NO_WRAP)))

        val url = "https://www.eltiempo.es/offline"
        // A load that fails between start and finish must not inject again. The script count stays
        // at 2 and the error view shows.
        screen.client.onPageStarted(screen.webView, url, null)
        screen.client.onReceivedError(screen.webView, request(url), loadError)
        screen.client.onPageFinished(screen.webView, url)
        assertEquals(2, screen.scripts.size)
        assertEquals(View.VISIBLE, screen.errorView.visibility)
    }

    @Test
    fun loadErrorRetryAndReloads() {
        val screen = TestScreen.launch()
        // An error from a subresource rather than the main frame leaves the page shown.
        screen.client.onReceivedError(screen.webView, request("https://cdn.example/a.js", mainFrame = false), loadError)
        assertEquals(View.GONE, screen.errorView.visibility)

        screen.client.onReceivedError(screen.webView, request("https://www.eltiempo.es/"), loadError)
        assertEquals(View.VISIBLE, screen.errorView.visibility)
        assertEquals("No se pudo cargar El Tiempo.", (screen.errorView.getChildAt(0) as TextView).text)
        val retry = screen.errorView.getChildAt(1) as TextView
        assertEquals("Reintentar", retry.text)
        retry.performClick()
        assertEquals(View.GONE, screen.errorView.visibility)
        assertEquals(1, screen.shadow.reloadInvocations)
        assertEquals("Recargando El Tiempo", ShadowToast.getTextOfLatestToast())

        // F5 and the refresh key each reload on key up, which brings the count to 3 after the
        // retry's reload.
        screen.activity.onKeyUp(KeyEvent.KEYCODE_F5, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F5))
        screen.activity.onKeyUp(KeyEvent.KEYCODE_REFRESH, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_REFRESH))
        assertEquals(3, screen.shadow.reloadInvocations)

        screen.bridge.setPullRefreshEnabled(true)
        screen.pull(0f to 10f, 0f to 300f)
        assertEquals(4, screen.shadow.reloadInvocations)
    }

    @Test
    fun pullToRefreshNeedsTheTopALongVerticalPullAndThePagesConsent() {
        val screen = TestScreen.launch()
        // Until the page calls setPullRefreshEnabled(true), even a long pull does nothing.
        screen.pull(0f to 10f, 0f to 300f)
        assertEquals(0, screen.shadow.reloadInvocations)

        screen.bridge.setPullRefreshEnabled(true)
        // None of these three pulls reloads: a 200-pixel drag, a 110-pixel drag that starts lower
        // down, and a 300-pixel drag made with the page scrolled 50 down.
        screen.pull(0f to 10f, 0f to 200f)
        screen.pull(0f to 10f, 200f to 310f)
        screen.webView.scrollTo(0, 50)
        screen.pull(0f to 10f, 0f to 300f)
        assertEquals(0, screen.shadow.reloadInvocations)

        screen.webView.scrollTo(0, 0)
        // This pull reaches 300 pixels, then moves back to 100 before lifting. It still reloads
        // once, so backing up before the lift does not cancel a pull that went far enough.
        screen.pull(0f to 10f, 0f to 300f, 0f to 100f)
        assertEquals(1, screen.shadow.reloadInvocations)
    }

    /** Touches down at the first point, moves through the others and lifts at the last. */
    private fun TestScreen.pull(vararg points: Pair<Float, Float>) {
        // All events share one down time and one event time. Only the action and the position
        // change between them.
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, point: Pair<Float, Float>) =
            webView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, point.first, point.second, 0))
        touch(MotionEvent.ACTION_DOWN, points.first())
        points.drop(1).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, points.last())
    }
}
