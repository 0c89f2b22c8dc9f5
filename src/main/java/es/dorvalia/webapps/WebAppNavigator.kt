/*
 * Routes each WebView navigation. handleNavigation passes the request's URL to handleUri.
 * handleUri keeps the URL in the WebView when shouldStayInWebView accepts it and otherwise hands
 * it to openExternal. The host set is fixed at construction and only read.
 */
package es.dorvalia.webapps

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Toast
import java.util.Locale

/**
 * Keeps http and https links to the profile's hosts, or their subdomains, in the WebView and hands
 * every other link to another app.
 */
class WebAppNavigator(
    private val activity: Activity,
    private val allowedNavigationHosts: Set<String>
) {
    fun handleNavigation(view: WebView, request: WebResourceRequest): Boolean =
        handleUri(view, request.url)

    /** Returns false when the WebView loads the URL itself, true when it was sent elsewhere. */
    fun handleUri(view: WebView, uri: Uri): Boolean {
        if (shouldStayInWebView(uri)) return false
        openExternal(uri)
        return true
    }

    /** For example, with "example.org" allowed, "https://WWW.example.org./a" stays. */
    fun shouldStayInWebView(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host?.normalizedHost() ?: return false
        // Because of the leading dot, an allowed name matches only as the whole host or as a full
        // label suffix of it. A host that merely ends in the same letters does not match.
        return allowedNavigationHosts.any { host == it || host.endsWith(".$it") }
    }

    fun openExternal(uri: Uri) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (error: ActivityNotFoundException) {
            // This runs when no installed app resolves the intent. The link is dropped after the
            // short notice.
            Toast.makeText(activity, "No hay ninguna aplicación para abrir este enlace", Toast.LENGTH_SHORT).show()
        }
    }
}
