/*
 * Robolectric tests that set alarms through the page bridge of a launched MainActivity, then fire
 * them from the shadow AlarmManager and check the shadow NotificationManager. fire delivers one
 * alarm and drains the main looper so the receiver has run before the asserts. The daily tests
 * work out the expected trigger time and weekday flags from the current clock, matching how Daily
 * computes them.
 */
package eu.quavivia.vezna

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Reminders and the daily notice, set by the page and fired by AlarmManager. */
@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    /**
     * The activity uses the same application, so these shadows see the alarms and notifications it
     * makes.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notices = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** AlarmManager delivers the alarm to the app's receiver. */
    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) {
        alarms.fireAlarm(alarm)
        // fireAlarm only queues the broadcast; idling the main looper runs onReceive.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun remindersSetOneAlarmEachAndNotifyWhenFired() {
        val b = launch().bridge
        val now = System.currentTimeMillis()
        // The first item lies one minute in the past, so schedule skips it and only r1 gets an
        // alarm.
        b.setReminders("[{\"id\":\"old\",\"at\":${now - 60_000},\"title\":\"Минало\",\"text\":\"\"}," +
            "{\"id\":\"r1\",\"at\":${now + 3_600_000},\"title\":\"Наем\",\"text\":\"Плати наема\"}]")
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(now + 3_600_000, alarm.triggerAtTime)
        fire(alarm)
        val n = notices.allNotifications.single()
        assertEquals("Наем", n.extras.getString("android.title"))
        assertEquals("Плати наема", n.extras.getString("android.text"))
        // The tap intent must lead to MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // A new schedule replaces the alarms of the last one.
        b.setReminders("[{\"id\":\"r2\",\"at\":${now + 7_200_000},\"title\":\"Ток\",\"text\":\"\"}]")
        // single() holds only if r1's alarm was cancelled when r2 was scheduled.
        assertEquals(now + 7_200_000, alarms.scheduledAlarms.single().triggerAtTime)
    }

    private fun nextEight(): Long {
        val today = LocalDate.now().atTime(20, 0)
        // Same rule as Daily.arm: today at 20:00 while it is still ahead, else tomorrow; at 21:30
        // this gives tomorrow at 20:00.
        val at = if (today.isAfter(LocalDateTime.now())) today else today.plusDays(1)
        return at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    /** Seven flags, Monday first, with today's set to [today] and the rest to the opposite. */
    private fun week(today: Boolean) =
        JSONArray((1..7).map { (it == LocalDate.now().dayOfWeek.value) == today }).toString()

    @Test fun dailyNoticeOnADayThatIsOnAndNotDoneYet() {
        val b = launch().bridge
        // lastDay is yesterday, so today is not done. On a Wednesday, week(true) sets index 2
        // (dayOfWeek value 3), and Daily reads index (4 + 5) % 7 = 2.
        b.setDaily(LocalDate.now().minusDays(1).toString(), week(true), true)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(nextEight(), alarm.triggerAtTime)
        fire(alarm)
        assertEquals(1, notices.allNotifications.size)
        // takeQueue hands back today's date and empties the queue, so the second call gets "[]".
        assertEquals("[\"${LocalDate.now()}\"]", b.takeQueue())
        assertEquals("[]", b.takeQueue())
        // The next alarm is set once it has fired.
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test fun noDailyNoticeWhenDoneOffOrDisabled() {
        val b = launch().bridge
        // lastDay equals today, so no notice even though today's flag is on; the receiver still
        // re-arms.
        b.setDaily(LocalDate.now().toString(), week(true), true)
        fire(alarms.peekNextScheduledAlarm()!!)
        // Empty lastDay, but today's flag is off.
        b.setDaily("", week(false), true)
        fire(alarms.peekNextScheduledAlarm()!!)
        assertTrue(notices.allNotifications.isEmpty())
        assertEquals("[]", b.takeQueue())
        // Disabling cancels the armed alarm instead of setting one.
        b.setDaily("", week(true), false)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
