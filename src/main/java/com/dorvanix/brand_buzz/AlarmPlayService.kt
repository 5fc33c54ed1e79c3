/*
 * Plays a meeting alarm as a foreground service. Each ordinary start builds an ongoing alarm
 * notification with a full-screen launch intent and a Stop action, posts it through
 * startForeground, starts a looping vibration and marks the alarm active in "alarm_prefs". A start
 * carrying ACTION_STOP instead runs stopAlarm, which cancels vibration, clears has_alarm and
 * removes the notification, then stops the service. The alarm sound comes from the notification
 * channel, which is created before each notification is built.
 */
package com.dorvanix.brand_buzz

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import androidx.core.app.NotificationCompat

class AlarmPlayService : Service() {
    /**
     * Obtained in onCreate, which runs before the first onStartCommand.
     */
    private var vibrator: Vibrator? = null
    private var alarmTitle: String = "Meeting"

    companion object {
        const val ACTION_STOP = "com.dorvanix.brand_buzz.ACTION_STOP_ALARM"
        /**
         * Every start posts under this one id, so a new alarm replaces the current notification
         * and stopAlarm cancels it by the same id.
         */
        const val NOTIF_ID = 9901
        /**
         * Once a channel with this id exists, later createNotificationChannel calls only update
         * its name and description, so sound and vibration changes need a new id.
         */
        const val CHANNEL_ID = "meeting_alarms_v2"
    }

    override fun onCreate() {
        super.onCreate()
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        Log.i("AlarmPlayService", "onCreate called")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopAlarm()
            stopSelf()
            return START_NOT_STICKY
        }

        // After a sticky restart the intent may be null, which gives the title "Meeting" and id
        // -1.
        alarmTitle = intent?.getStringExtra("title") ?: "Meeting"
        val alarmId = intent?.getIntExtra("id", -1) ?: -1

        // Ensure channel exists
        createNotificationChannel()

        // Create intent to open the app
        val launchIntent = packageManager.getLaunchIntentForPackage(applicationContext.packageName)
        launchIntent?.putExtra("from_alarm", true)
        launchIntent?.putExtra("alarm_title", alarmTitle)
        
        // The alarm id becomes the request code, so each alarm keeps its own PendingIntent; id -1
        // uses 0.
        val launchPendingIntent = if (launchIntent != null) {
            PendingIntent.getActivity(
                this, 
                if (alarmId != -1) alarmId else 0, 
                launchIntent, 
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else null

        // Stop receiver/action
        val stopIntent = Intent(this, StopAlarmReceiver::class.java).apply {
            putExtra("id", alarmId)
            putExtra("title", alarmTitle)
        }
        // The request code is id + 1, e.g. id 5 gives 6, while id -1 would give 0 and is moved to
        // 1.
        val stopPendingIntent = PendingIntent.getBroadcast(
            this, 
            if ((alarmId + 1) != 0) (alarmId + 1) else 1, 
            stopIntent, 
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.launcher_icon)
            .setContentTitle(alarmTitle)
            .setContentText("Tap to open DataBridge Meet.")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .addAction(0, "Stop", stopPendingIntent)

        // On API 31 and later this shows the notification at once instead of deferring it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }

        if (launchPendingIntent != null) {
            builder.setFullScreenIntent(launchPendingIntent, true)
            builder.setContentIntent(launchPendingIntent)
        }

        val notification = builder.build()

        // Needed on every start launched through startForegroundService, as AlarmReceiver does,
        // before the system's time limit runs out.
        startForeground(NOTIF_ID, notification)

        // Vibrate
        try {
            // Pattern 0, 1000, 1000 with repeat index 0: vibrate at once for 1 s, pause 1 s, and
            // loop until stopAlarm cancels it.
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 1000, 1000), 0))
        } catch (e: Exception) {
            Log.e("AlarmPlayService", "Vibration error: ${e.message}")
        }

        // Mark the alarm as active in prefs
        getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("has_alarm", true)
            .putString("alarm_title", alarmTitle)
            .putInt("alarm_id", alarmId)
            .apply()

        // START_STICKY lets the system recreate the service after it is killed, falling back to
        // the defaults above.
        return START_STICKY
    }

    private fun stopAlarm() {
        try {
            vibrator?.cancel()
        } catch (e: Exception) {
            Log.e("AlarmPlayService", "Error stopping vibration: ${e.message}")
        }
        // Ensure has_alarm is explicitly cleared in prefs
        getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("has_alarm", false).apply()
        
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIF_ID)
        // Passing true also removes the foreground notification.
        stopForeground(true)
    }

    private fun createNotificationChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        
        val channel = NotificationChannel(CHANNEL_ID, "Meeting Alarms", NotificationManager.IMPORTANCE_HIGH)
        channel.description = "Notifications for meeting endings"
        channel.enableVibration(true)
        channel.vibrationPattern = longArrayOf(1000, 1000, 1000, 1000)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        
        if (soundUri != null) {
            channel.setSound(soundUri, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
        }
        nm.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        // Teardown also runs here because the service can be stopped without ACTION_STOP, so
        // stopAlarm has to stay harmless when repeated.
        stopAlarm()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
