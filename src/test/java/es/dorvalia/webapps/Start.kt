/*
 * Resolves the launcher activity through the package manager instead of naming MainActivity, so
 * each build flavor starts its own entry point. The printed URL is captured before finishLoad,
 * which only replays the engine's callbacks for that URL.
 */
package es.dorvalia.webapps

import android.content.Intent
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (`mvn -q clean test -Dtest=Start`, with `-Dflavor=openui` for the Open UI build):
 * starts the app's MAIN/LAUNCHER activity as the launcher does and prints what its screen holds.
 * Robolectric stands in for the device, and the WebView's finished load is played by TestScreen.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails the run unless exactly one activity answers the launcher intent.
        val activityName = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(activityName) as Class<MainActivity>
        val screen = TestScreen(Robolectric.buildActivity(activityClass, launch).setup())
        // Read right after setup, this is the first URL the activity asked the WebView to load.
        val url = screen.shadow.lastLoadedUrl
        screen.finishLoad()
        fun shown(view: View) = if (view.visibility == View.VISIBLE) "shown" else "hidden"
        println("title: ${screen.activity.title}")
        println("url: $url")
        // Only the first started service is peeked. When none was started, the fallback text is
        // printed.
        println("keep-alive service: ${shadowOf(app).peekNextStartedService()?.component?.shortClassName ?: "not started"}")
        println("web view: ${shown(screen.webView)}, progress bar: ${shown(screen.progressBar)}, error view: ${shown(screen.errorView)}")
    }
}
