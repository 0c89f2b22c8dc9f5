/*
 * Checks two things: that launching opens the build's profile, and that ProfileLoader turns
 * app.json assets into profiles or exceptions. The loader cases build a temporary APK zip holding
 * only the given configs. ProfileLoader then gets a context whose assets come from that zip, so
 * each case is isolated from the real assets.
 */
package es.dorvalia.webapps

import android.content.ContextWrapper
import android.content.res.AssetManager
import android.view.View
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startOpensTheBuildsProfile() {
        val screen = TestScreen.launch()
        screen.finishLoad()

        assertEquals("El Tiempo", screen.activity.title)
        assertEquals("https://www.eltiempo.es/", screen.shadow.lastLoadedUrl)
        assertEquals(View.VISIBLE, screen.webView.visibility)
        assertEquals(View.GONE, screen.progressBar.visibility)
        // After the finished load the page shows alone, with the progress bar and the error view
        // gone.
        assertEquals(View.GONE, screen.errorView.visibility)
    }

    @Test
    fun profileLoaderRejectsBrokenConfigsAndNormalizesHosts() {
        val loader = ProfileLoader(contextWithAssets(
            "malformed" to "{",
            "blank" to """{"id": "blank", "name": " ", "url": "https://a.example"}""",
            "hostless" to """{"id": "hostless", "name": "H", "url": "mailto:someone"}""",
            "hosts" to """{"id": "hosts", "name": "H", "url": "https://A.example/", "allowedNavigationHosts": [" B.Example. ", ""]}""",
            "nohosts" to """{"id": "nohosts", "name": "H", "url": "https://A.example./", "allowedNavigationHosts": [" "]}""",
        ))
        // Each failure must be an IllegalStateException. Its message, which names the asset path,
        // is what gets compared.
        fun failure(id: String) = assertThrows(IllegalStateException::class.java) { loader.load(id) }.message

        assertEquals("Missing profile config asset: apps/none/app.json", failure("none"))
        assertEquals("Malformed profile config asset: apps/malformed/app.json", failure("malformed"))
        assertEquals("Profile apps/blank/app.json is missing required field: name", failure("blank"))
        assertEquals("Profile apps/hostless/app.json has a URL without a hostname: mailto:someone", failure("hostless"))
        // Listed hosts are trimmed, lowercased and stripped of a trailing dot, and blank entries
        // are dropped.
        assertEquals(setOf("b.example"), loader.load("hosts").allowedNavigationHosts)
        // When no usable host is listed, the normalized host of the start URL takes its place.
        assertEquals(setOf("a.example"), loader.load("nohosts").allowedNavigationHosts)
        // None of these zipped profiles holds a custom.css, so customCss is null.
        assertEquals(null, loader.load("hosts").customCss)
    }

    /** A context whose assets hold apps/<id>/app.json for each given pair. */
    private fun contextWithAssets(vararg configs: Pair<String, String>): ContextWrapper {
        val apk = File.createTempFile("profiles", ".apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            for ((id, json) in configs) {
                // AssetManager reads an APK's assets from under the assets/ prefix.
                zip.putNextEntry(ZipEntry("assets/apps/$id/app.json"))
                zip.write(json.toByteArray())
            }
        }
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        // addAssetPath is not public API, so it is called by reflection to mount the zip.
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        return object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = assets
        }
    }
}
