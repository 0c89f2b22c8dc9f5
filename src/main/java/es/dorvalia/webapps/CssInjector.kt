/*
 * Loads an optional per-profile stylesheet from the app's assets and applies it to the loaded page
 * by running a script in the given WebView. The file is read at most once and cached for later
 * injections.
 */
package es.dorvalia.webapps

import android.content.Context
import android.util.Base64
import android.webkit.WebView
import java.io.FileNotFoundException

class CssInjector(
    private val context: Context,
    private val profile: Profile
) {
    /**
     * This is null when the profile names no CSS, when the asset is missing, or when its text is
     * blank; in those cases injectInto does nothing.
     */
    private val css: String? by lazy {
        val assetPath = profile.customCss ?: return@lazy null
        // The path is relative to the profile's asset folder. For example, customCss "style.css"
        // for profile "chat" reads apps/chat/style.css.
        val fullAssetPath = "apps/${profile.id}/$assetPath"
        try {
            context.assets.open(fullAssetPath).bufferedReader(Charsets.UTF_8).use { it.readText() }
                .takeIf { it.isNotBlank() }
        } catch (error: FileNotFoundException) {
            null
        }
    }

    fun injectInto(webView: WebView) {
        val cssText = css ?: return
        // The stylesheet travels as Base64 so it can be embedded safely in the script and decoded as UTF-8 in the page.
        val encodedCss = Base64.encodeToString(cssText.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        // The script turns the Base64 back into bytes and decodes them as UTF-8, using TextDecoder
        // or, failing that, escape plus decodeURIComponent. It reuses the element with id
        // android-webapp-custom-css, so calling it again replaces the stylesheet instead of
        // stacking copies.
        val script = """
            (function () {
                var binary = atob('$encodedCss');
                var bytes = new Uint8Array(binary.length);
                for (var i = 0; i < binary.length; i += 1) {
                    bytes[i] = binary.charCodeAt(i);
                }
                var css = window.TextDecoder
                    ? new TextDecoder('utf-8').decode(bytes)
                    : decodeURIComponent(escape(binary));
                var style = document.getElementById('android-webapp-custom-css');
                if (!style) {
                    style = document.createElement('style');
                    style.id = 'android-webapp-custom-css';
                    (document.head || document.documentElement).appendChild(style);
                }
                style.textContent = css;
            })();
        """.trimIndent()
        webView.evaluateJavascript(script, null)
    }
}
