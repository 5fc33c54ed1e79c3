/*
 * Turns an alarm broadcast into a running alarm: it marks the alarm active in "alarm_prefs" and
 * starts AlarmPlayService in the foreground with the title, id and trigger time; boot-completed
 * broadcasts are only logged.
 */
package com.dorvanix.brand_buzz

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action == Intent.ACTION_BOOT_COMPLETED) {
            Log.i("AlarmReceiver", "Boot completed received")
            return
        }

        val title = intent.getStringExtra("title") ?: "Meeting"
        val id = intent.getIntExtra("id", -1)

        // Without an alarmTime extra, the trigger time falls back to the current time.
        val triggerTime = intent.getLongExtra("alarmTime", System.currentTimeMillis())
        val prefs = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean("has_alarm", true)
            .putString("alarm_title", title)
            .putInt("alarm_id", id)
            .apply()

        // Start the foreground service that plays the alarm
        val serviceIntent = Intent(context, AlarmPlayService::class.java).apply {
            putExtra("title", title)
            putExtra("id", id)
            putExtra("alarmTime", triggerTime)
        }
        // The service calls startForeground on every non-stop start, which this call requires.
        context.startForegroundService(serviceIntent)
        Log.i("AlarmReceiver", "Alarm fired for: $title (id=$id)")
    }
}
