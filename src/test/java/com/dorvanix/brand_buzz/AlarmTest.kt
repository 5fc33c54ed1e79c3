/*
 * Robolectric tests that drive the alarm end to end: a broadcast to AlarmReceiver stores the alarm
 * in "alarm_prefs" and asks for an AlarmPlayService start, and that intent then starts the service
 * so its channel, notification, vibration and stop path can be checked. Each test reads the shared
 * preferences, notification manager and vibrator shadow through the fields, and service starts are
 * only read after the main looper is idled.
 */
package com.dorvanix.brand_buzz

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Looper
import android.os.Vibrator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE)
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))

    /**
     * Idles the main looper so pending broadcasts are delivered before the next recorded service
     * start is popped; null means no start was asked for.
     */
    private fun nextStartedService(): Intent? {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }

    /** Fires the alarm through the manifest's AlarmReceiver and returns the service start it asks for. */
    private fun fireAlarm(): Intent {
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java)
            .putExtra("title", "Standup").putExtra("id", 7).putExtra("alarmTime", 1234L))
        return nextStartedService()!!
    }

    /**
     * Builds the service from the intent the receiver produced and runs onStartCommand once with
     * start id 1.
     */
    private fun ring(): AlarmPlayService =
        Robolectric.buildService(AlarmPlayService::class.java, fireAlarm()).create().startCommand(0, 1).get()

    private fun assertPrefs(active: Boolean, title: String, id: Int) {
        // The default is the opposite of the expected value, so a missing "has_alarm" key fails
        // the check instead of passing.
        assertEquals(active, prefs.getBoolean("has_alarm", !active))
        assertEquals(title, prefs.getString("alarm_title", null))
        assertEquals(id, prefs.getInt("alarm_id", 0))
    }

    @Test
    fun alarmFiresAndStartsServiceWithItsExtras() {
        val start = fireAlarm()
        assertPrefs(true, "Standup", 7)
        assertEquals(AlarmPlayService::class.java.name, start.component!!.className)
        assertEquals("Standup", start.getStringExtra("title"))
        assertEquals(7, start.getIntExtra("id", 0))
        assertEquals(1234L, start.getLongExtra("alarmTime", 0))
    }

    @Test
    fun alarmWithoutTitleOrIdFallsBackAndStartsInForeground() {
        var foreground: Intent? = null
        val context = object : android.content.ContextWrapper(app) {
            // Records the intent instead of starting anything, so calling the receiver directly
            // shows it asks for a foreground start.
            override fun startForegroundService(service: Intent) = null.also { foreground = service }
        }
        // The intent has no extras, so the expected fallbacks are title "Meeting" and id -1.
        AlarmReceiver().onReceive(context, Intent(app, AlarmReceiver::class.java))
        assertPrefs(true, "Meeting", -1)
        assertEquals("Meeting", foreground!!.getStringExtra("title"))
        assertEquals(-1, foreground!!.getIntExtra("id", 0))
    }

    @Test
    fun bootOnlyLogs() {
        // With only the boot action, the test expects no service start, empty preferences and
        // exactly one log line under the AlarmReceiver tag.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(nextStartedService())
        assertTrue(prefs.all.isEmpty())
        assertEquals("Boot completed received", ShadowLog.getLogsForTag("AlarmReceiver").single().msg)
    }

    @Test
    fun serviceRingsInForeground() {
        val service = ring()
        val channel = nm.getNotificationChannel(AlarmPlayService.CHANNEL_ID)
        assertEquals("Meeting Alarms", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), channel.sound)
        assertTrue(channel.shouldVibrate())

        // The stop test checks that the notification with this same id is gone afterwards.
        assertEquals(9901, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(nm).getNotification(9901)
        assertEquals("Standup", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tap to open DataBridge Meet.", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.mipmap.launcher_icon, notification.smallIcon.resId)
        assertEquals(Notification.CATEGORY_ALARM, notification.category)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Stop", notification.actions.single().title)

        // The pattern waits 0 ms, vibrates 1000 ms and pauses 1000 ms, and repeat index 0 loops it
        // from the start until cancelled.
        assertArrayEquals(longArrayOf(0, 1000, 1000), vibrator.pattern)
        assertEquals(0, vibrator.repeat)
        assertPrefs(true, "Standup", 7)
    }

    @Test
    fun restartWithNoIntentRingsAsMeeting() {
        // Created without startCommand, so onStartCommand can get a null intent, as when the
        // system restarts the service.
        val service = Robolectric.buildService(AlarmPlayService::class.java).create().get()
        service.onStartCommand(null, 0, 1)
        assertEquals("Meeting", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertPrefs(true, "Meeting", -1)
    }

    @Test
    fun tapOpensLauncherActivityWithAlarmExtras() {
        val notification = shadowOf(ring()).lastForegroundNotification
        // One pending intent serves as both tap and full-screen intent, so sending it covers both.
        assertSame(notification.contentIntent, notification.fullScreenIntent)
        notification.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("from_alarm", false))
        assertEquals("Standup", opened.getStringExtra("alarm_title"))
        Robolectric.buildActivity(MainActivity::class.java, opened).setup()
    }

    @Test
    fun stopActionEndsAlarm() {
        val ringing = ring()
        val service = shadowOf(ringing)
        // Stop goes through StopAlarmReceiver, which only asks for an ACTION_STOP start; the test
        // then hands that intent to the running instance with start id 2 itself.
        service.lastForegroundNotification.actions.single().actionIntent.send()
        val stop = nextStartedService()!!
        assertEquals(AlarmPlayService.ACTION_STOP, stop.action)
        ringing.onStartCommand(stop, 0, 2)
        assertFalse(vibrator.isVibrating)
        assertFalse(prefs.getBoolean("has_alarm", true))
        assertNull(shadowOf(nm).getNotification(9901))
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
    }
}
