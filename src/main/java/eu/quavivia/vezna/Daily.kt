package eu.quavivia.vezna

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/** Дневно известие в 20:00 в отбелязаните дни от седмицата, ако днешният ден
 *  още не е отчетен (lastDay). Известените дни се трупат в опашка за страницата. */
class Daily : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.getBoolean("enabled", false)) return
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // weekly holds seven flags, Monday first; Calendar counts from Sunday = 1.
        val day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
        val weekly = try { JSONArray(p.getString("weekly", "[]")) } catch (_: Exception) { JSONArray() }
        if (weekly.optBoolean(day) && p.getString("lastDay", "") != today) {
            Reminders.post(ctx, CHANNEL, ctx.getString(R.string.ch_daily), NOTICE_ID,
                ctx.getString(R.string.app_name), ctx.getString(R.string.daily_text))
            val q = JSONArray(p.getString("queue", "[]"))
            q.put(today)
            p.edit().putString("queue", q.toString()).apply()
        }
        arm(ctx)
    }

    companion object {
        private const val PREFS = "mp1m_daily"
        private const val CHANNEL = "daily"
        private const val NOTICE_ID = 20

        fun setState(ctx: Context, lastDay: String, weeklyJson: String, enabled: Boolean) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("lastDay", lastDay).putString("weekly", weeklyJson).putBoolean("enabled", enabled).apply()
            if (enabled) arm(ctx)
            else ctx.getSystemService(AlarmManager::class.java).cancel(Reminders.alarm(ctx, Intent(ctx, Daily::class.java)))
        }

        /** The days noticed since the last call, as a JSON array; the queue is emptied. */
        fun takeQueue(ctx: Context): String {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val q = p.getString("queue", "[]") ?: "[]"
            p.edit().remove("queue").apply()
            return q
        }

        // One alarm at the next 20:00; setting it again replaces the one before.
        private fun arm(ctx: Context) {
            val at = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 20); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
            }.timeInMillis
            ctx.getSystemService(AlarmManager::class.java)
                .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, Reminders.alarm(ctx, Intent(ctx, Daily::class.java)))
        }
    }
}
