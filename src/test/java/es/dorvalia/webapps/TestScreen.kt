/*
 * Gives the Robolectric suites a started screen plus the device parts that Robolectric does not
 * play itself. A TestScreen finds the activity's views by position and reaches the WebView's
 * shadow, clients and bridge through that shadow. The scripts property works only while the
 * WebView's shadow is a RecordingWebView. The file chooser parser and FakeMediaStore must be
 * installed before the code under test reaches them.
 */
package es.dorvalia.webapps

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** The started app's views, in the order MainActivity adds them to its root. */
class TestScreen(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity = controller.get()
    /**
     * The content view holds one root ViewGroup whose children are read by index. Reordering the
     * views in the activity breaks every lookup below.
     */
    private val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    val webView = root.getChildAt(0) as WebView
    val progressBar = root.getChildAt(1)
    val errorView = root.getChildAt(2) as ViewGroup
    val shadow: ShadowWebView = shadowOf(webView)
    /**
     * These are getters rather than stored values, so they return whichever client the activity
     * has set at the moment of the call.
     */
    val client get() = shadow.webViewClient
    val chrome get() = shadow.webChromeClient

    /** Plays the engine's part of a successful load, which Robolectric's WebView does not. */
    fun finishLoad(url: String = shadow.lastLoadedUrl) {
        client.onPageStarted(webView, url, null)
        // The history entry is what lets canGoBack and goBack work in the back-key tests.
        shadow.pushEntryToHistory(url)
        chrome.onProgressChanged(webView, 100)
        client.onPageFinished(webView, url)
    }

    val scripts get() = (shadow as RecordingWebView).scripts
    /**
     * The cast fails if no interface is registered under this name or if it has another type.
     */
    internal val bridge get() = shadow.getJavascriptInterface("AndroidWebApp") as WebAppBridge

    /**
     * Returns a new TestScreen because recreation replaces the activity and every view.
     */
    fun recreate() = TestScreen(controller.recreate())

    companion object {
        fun launch() = TestScreen(Robolectric.buildActivity(MainActivity::class.java).setup())
    }
}

/** Keeps every script the app evaluates, where Robolectric keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        // Recording before delegating keeps the order and count of every call.
        scripts += script
        super.evaluateJavascript(script, resultCallback)
    }
}

/** Plays the WebView engine's part in reading a file chooser's result, which Robolectric lacks. */
fun installFileChooserResultParser() {
    val loader = WebViewFactoryProvider::class.java.classLoader
    // args[0] is the result code and args[1] is the result Intent. Only RESULT_OK with data yields
    // a one-element URI array; anything else yields null.
    val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
        (args[1] as Intent?)?.data?.takeIf { args[0] == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
    val provider = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
    // Setting the factory's cached provider lets FileChooserParams.parseResult, which goes through
    // the provider's statics, reach the proxy above.
    ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
}

/**
 * By default this is a main-frame GET with a user gesture and no redirect. mainFrame = false turns
 * it into a subresource request.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Stands in for the device's media store: its rows and the files behind them. */
class FakeMediaStore : ContentProvider() {
    /**
     * The map keeps insertion order, so tests can take the single or the first entry.
     */
    val rows = LinkedHashMap<Uri, ContentValues>()
    private val dir: File = Files.createTempDirectory("media").toFile()
    private var nextId = 1L
    /** A full volume: the store refuses new entries. */
    var full = false

    /**
     * Joins the URI's path segments with underscores, giving each row its own flat file in the
     * temporary directory.
     */
    fun file(uri: Uri) = File(dir, uri.pathSegments.joinToString("_"))

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        if (full) null else ContentUris.withAppendedId(uri, nextId++).also { rows[it] = ContentValues(values) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        rows[uri]?.let { it.putAll(values); 1 } ?: 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        if (rows.remove(uri) != null) 1 else 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    companion object {
        /**
         * Registering under the media authority sends MediaStore URIs to this provider.
         */
        fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
    }
}
