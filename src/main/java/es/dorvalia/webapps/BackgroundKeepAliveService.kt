/*
 * Runs a foreground service that keeps the process and CPU awake while the web app works in the
 * background. onCreate registers the low-importance notification channel and takes a partial wake
 * lock. Each onStartCommand promotes the service to the foreground with an ongoing notification
 * that reopens MainActivity. The wake lock is the only state: it is held from onCreate until
 * onDestroy releases it, and swiping the task away stops the service.
 */
package es.dorvalia.webapps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager

class BackgroundKeepAliveService : Service() {
    /**
     * Null before onCreate acquires the lock and again after onDestroy releases it.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before onStartCommand builds a notification on CHANNEL_ID.
        createNotificationChannel()
        acquireWakeLock()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = buildNotification()
        // Repeated start commands reuse NOTIFICATION_ID, so the existing notification is replaced
        // rather than a second one being added.
        startForeground(
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
        // START_STICKY lets the system recreate the service after killing it, with a null intent,
        // which this method never reads.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Stopping here leads to onDestroy, which frees the wake lock once the user removes the
        // task.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Open UI background activity",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps Open UI streaming active while the app is in the background."
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun acquireWakeLock() {
        // This guard prevents a second lock from being created while one is already held.
        if (wakeLock?.isHeld == true) return

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$packageName:OpenUiStreaming"
        ).apply {
            // Without reference counting, the single release in onDestroy frees the lock.
            // acquire() has no timeout, so the lock is held until that release.
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun buildNotification(): Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_webapp)
            .setContentTitle("Open UI activo")
            .setContentText("Manteniendo la conexion para las respuestas en curso.")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setShowWhen(false)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "openui_background_keep_alive"
        private const val NOTIFICATION_ID = 1001
    }
}
