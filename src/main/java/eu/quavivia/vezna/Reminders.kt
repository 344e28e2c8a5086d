/*
 * Keeps one alarm per upcoming reminder from the page and turns each fired alarm into a
 * notification. schedule cancels the alarms recorded under "ids" in the prefs, sets a wake-up
 * alarm for each future item, then records the new ids. Each alarm's intent is keyed only by its
 * data URI and carries title and text as extras, which onReceive reads back when the alarm fires.
 * Daily reuses alarm and post, so both receivers build their PendingIntents and notifications the
 * same way.
 */
package eu.quavivia.vezna

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONArray

/** Напомняния: по една аларма за всяко бъдещо напомняне от страницата;
 *  когато алармата сработи — известие, чийто тап отваря приложението. */
class Reminders : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // The notification id is the hash of the reminder's data URI, so a reminder id that fires
        // again replaces its own earlier notification rather than adding another.
        post(ctx, CHANNEL, ctx.getString(R.string.ch_reminders), intent.data.hashCode(),
            intent.getStringExtra("title") ?: "", intent.getStringExtra("text") ?: "")
    }

    companion object {
        /**
         * Holds the key "ids", the JSON array of ids that the last schedule set alarms for.
         */
        private const val PREFS = "mp1m_reminders"
        private const val CHANNEL = "reminders"

        /** json = [{"id":"…","at":epochMs,"title":"…","text":"…"}]; replaces the last schedule. */
        fun schedule(ctx: Context, json: String) {
            // Parsing comes before any cancel, so malformed JSON throws here and leaves the
            // previous alarms and stored ids untouched.
            val items = JSONArray(json)
            val am = ctx.getSystemService(AlarmManager::class.java)
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val old = JSONArray(p.getString("ids", "[]"))
            // Cancelling needs only the id, because the rebuilt intent matches the stored
            // PendingIntent on its data.
            for (i in 0 until old.length()) am.cancel(alarm(ctx, intent(ctx, old.getString(i))))
            val ids = JSONArray()
            val now = System.currentTimeMillis()
            for (i in 0 until items.length()) {
                val o = items.getJSONObject(i)
                val at = o.optLong("at", 0)
                // A missing "at" reads as 0, so that item is skipped too; skipped items are also
                // left out of the stored ids.
                if (at <= now) continue
                // An item without "id" gets the empty string. Two items with the same id share one
                // PendingIntent, so the later item's time and extras replace the earlier ones.
                val id = o.optString("id")
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(ctx, intent(ctx, id)
                    .putExtra("title", o.optString("title")).putExtra("text", o.optString("text"))))
                ids.put(id)
            }
            // Written only after every alarm is set, so the next schedule cancels exactly what
            // this one set.
            p.edit().putString("ids", ids.toString()).apply()
        }

        // PendingIntents match on the intent's data and ignore extras, so the id alone finds the
        // alarm that an earlier schedule set.
        private fun intent(ctx: Context, id: String) =
            Intent(ctx, Reminders::class.java).setData(Uri.fromParts("reminder", id, null))

        /**
         * Request code 0 is shared by all callers; intents differ by data for reminders and by
         * component for Daily. FLAG_UPDATE_CURRENT puts the new extras on an existing match.
         */
        internal fun alarm(ctx: Context, intent: Intent): PendingIntent =
            PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        /** Posts a notification on the given channel; a tap opens MainActivity. */
        internal fun post(ctx: Context, channel: String, channelName: String, nid: Int, title: String, text: String) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Creating a channel that already exists is allowed, so no separate setup call has to
            // run before the first post.
            nm.createNotificationChannel(NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_DEFAULT))
            // Posting with an nid already showing replaces that notification; setAutoCancel
            // removes it once tapped.
            nm.notify(nid, Notification.Builder(ctx, channel)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(Widget.open(ctx, false))
                .build())
        }
    }
}
