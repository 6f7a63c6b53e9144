package com.lanmevan.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps the process, and with it the receiver link, alive while the link is
 * up or being restored (started and stopped by ReceiverLinkServiceCollector).
 *
 * It records its lifecycle in the `link_lifecycle` preferences: `last_event` (what happened last and
 * when), `active` (true while the service runs) and `pid` (the process that set `active`), so the
 * next process can tell that a previous one ended while the service was still running.
 */
class LinkService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = intent?.getStringExtra(EXTRA_TEXT) ?: "GNSS receiver link active"
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Receiver link", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("GEO3NEX")
            .setContentText(text)
            .setOngoing(true)
            .build()
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else {
            0
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        record(this, "started: $text", active = true)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        record(this, "stopped", active = false)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "LanmeVan-Link"
        private const val EXTRA_TEXT = "text"
        private const val CHANNEL_ID = "receiver_link"
        private const val NOTIFICATION_ID = 4101

        /** Starts the service, or updates its notification text when it already runs. */
        fun start(context: Context, text: String) {
            val intent = Intent(context, LinkService::class.java).putExtra(EXTRA_TEXT, text)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: IllegalStateException) {
                // Android refuses foreground starts from the background; the link keeps running
                // for as long as the process does.
                Log.w(TAG, "Link service not started: ${e.message}")
                record(context, "start refused: ${e.javaClass.simpleName}", active = false)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LinkService::class.java))
        }

        private fun record(context: Context, event: String, active: Boolean) {
            context.getSharedPreferences("link_lifecycle", Context.MODE_PRIVATE).edit()
                .putString("last_event", "$event at ${formatTimestamp(System.currentTimeMillis())}")
                .putBoolean("active", active)
                .putInt("pid", Process.myPid())
                .apply()
        }
    }
}
