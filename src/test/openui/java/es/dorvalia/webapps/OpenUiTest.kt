/*
 * Robolectric tests check two things. The activity starts the keep-alive service on launch,
 * injects the background compat script after loading and stops the service on destroy. The service
 * runs in the foreground with a channelled notification that opens the main activity, and it holds
 * a wake lock until it is destroyed.
 */
package es.dorvalia.webapps

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** Runs in the openui build only (-Dflavor=openui). */
@RunWith(RobolectricTestRunner::class)
class OpenUiTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun activityKeepsOpenUiAliveUntilDestroyed() {
        val screen = TestScreen.launch()
        assertEquals("Open UI", screen.activity.title)
        // nextStartedService removes and returns the oldest recorded start, so this check must
        // come before anything else consumes it.
        assertEquals(BackgroundKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        screen.finishLoad()
        assertTrue(screen.scripts.any { it.contains("window.__androidOpenUiBackgroundCompatInstalled") })

        // The lifecycle is driven through pause and stop to destroy, and only then is the service
        // stop checked.
        screen.controller.pause().stop().destroy()
        assertEquals(BackgroundKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun keepAliveServiceRunsInTheForegroundWithAWakeLock() {
        // The command is started with flags 0 and start id 1.
        val controller = Robolectric.buildService(BackgroundKeepAliveService::class.java).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        val notification = service.lastForegroundNotification
        assertEquals("Open UI activo", notification.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        // getLatestWakeLock returns the last wake lock created in the test, which here can only be
        // the service's.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        // A null intent is enough because only the stop it triggers is asserted.
        controller.get().onTaskRemoved(null)
        assertTrue(service.isStoppedBySelf)
        controller.destroy()
        assertFalse(wakeLock.isHeld)
    }
}
