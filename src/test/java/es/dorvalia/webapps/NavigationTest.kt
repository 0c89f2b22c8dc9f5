/*
 * Robolectric tests for where links, popups and the back key lead. Each test starts the launcher
 * screen through TestScreen, whose finishLoad plays the engine's end of a page load, including the
 * history push. Each then checks the URL the WebView last loaded or the intent the app started.
 */
package es.dorvalia.webapps

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * The application shadow records activities started from the app, so nextStartedActivity sees
     * the intents sent by the navigator and by popups.
     */
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun linksStayOnAllowedHostsAndBackWalksHistory() {
        val screen = TestScreen.launch()
        // Without this finished load, the start page would not be in the shadow's history, and the
        // first back press would have nothing to go back to.
        screen.finishLoad()

        assertFalse(screen.client.shouldOverrideUrlLoading(screen.webView, request("https://www.eltiempo.es/madrid")))
        screen.webView.loadUrl("https://www.eltiempo.es/madrid")
        screen.finishLoad()
        assertTrue(screen.client.shouldOverrideUrlLoading(screen.webView, request("https://maps.example.com/")))
        assertEquals(Uri.parse("https://maps.example.com/"), app.nextStartedActivity.data)

        // The first back press returns to the start page from history. With the history used up,
        // the second press finishes the activity.
        screen.activity.onBackPressed()
        assertEquals("https://www.eltiempo.es/", screen.webView.url)
        assertFalse(screen.activity.isFinishing)
        screen.activity.onBackPressed()
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun popupsRouteTheirFirstRealUrlAndAreDestroyed() {
        val screen = TestScreen.launch()
        fun openPopup(): WebView {
            val transport = screen.webView.WebViewTransport()
            // The message carries a WebViewTransport, which the chrome client fills with the popup
            // WebView. Idling the main looper delivers the message, so transport.webView is set
            // before it is read.
            val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
            assertTrue(screen.chrome.onCreateWindow(screen.webView, false, true, message))
            ShadowLooper.idleMainLooper()
            return transport.webView
        }

        val inside = openPopup()
        // about:blank is ignored. The popup waits for its first real URL, loads it in the main
        // WebView when it is allowed or sends it out otherwise, and is destroyed either way.
        shadowOf(inside).webViewClient.onPageStarted(inside, "about:blank", null)
        assertFalse(shadowOf(inside).wasDestroyCalled())
        shadowOf(inside).webViewClient.shouldOverrideUrlLoading(inside, request("https://www.eltiempo.es/radar"))
        assertEquals("https://www.eltiempo.es/radar", screen.shadow.lastLoadedUrl)
        assertTrue(shadowOf(inside).wasDestroyCalled())

        val outside = openPopup()
        shadowOf(outside).webViewClient.onPageStarted(outside, "https://twitter.example/share", null)
        assertEquals(Intent.ACTION_VIEW, app.nextStartedActivity.action)
        assertEquals("https://www.eltiempo.es/radar", screen.shadow.lastLoadedUrl)
        assertTrue(shadowOf(outside).wasDestroyCalled())
    }

    @Test
    fun navigatorRules() {
        val activity = TestScreen.launch().activity
        val navigator = WebAppNavigator(activity, setOf("example.org"))
        fun stays(url: String) = navigator.shouldStayInWebView(Uri.parse(url))

        assertTrue(stays("http://example.org/a"))
        assertTrue(stays("HTTPS://News.Example.org./a"))
        assertFalse(stays("https://notexample.org/"))
        // The allowed name appears here only at the start of a longer domain, not as the host's
        // suffix, so the link goes out.
        assertFalse(stays("https://example.org.evil.net/"))
        assertFalse(stays("mailto:someone@example.org"))
        assertFalse(stays("intent://example.org#Intent;end"))
        // A URI without a host always leaves the WebView.
        assertFalse(stays("https:///nohost"))

        // With checkActivities(true), unresolved intents throw, so the unknown scheme reaches the
        // catch in openExternal.
        app.checkActivities(true)
        navigator.openExternal(Uri.parse("unknown-scheme:x"))
        assertNull(app.nextStartedActivity)
        assertEquals("No hay ninguna aplicación para abrir este enlace", ShadowToast.getTextOfLatestToast())
    }
}
