package com.dorvanix.brand_buzz

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class StopAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The service runs in the foreground while it rings, so a plain start reaches it.
        context.startService(Intent(context, AlarmPlayService::class.java).apply {
            action = AlarmPlayService.ACTION_STOP
        })
    }
}
