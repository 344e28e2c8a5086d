/*
 * Stores the widget's data as one JSON string in private preferences and renders it into every
 * placed widget. push saves the string and redraws all instances, while onUpdate redraws only the
 * ids the system passes in. draw reads the stored JSON, fills the texts and progress bar, and
 * connects two taps that both open the main activity; the button tap also adds a "quick" extra.
 */
package eu.quavivia.vezna

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import org.json.JSONObject

/** Виджет рабочего стола: нетно богатство, подпись, строка под ним, полоса прогресса
 *  и кнопка «＋ Запиши разход». Тап в любое место — открыть приложение,
 *  тап по кнопке — открыть приложение с флагом "quick".
 *  Данные сохраняет push() и сразу перерисовывает все экземпляры виджета. */
class Widget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) draw(ctx, mgr, id)
    }

    companion object {
        private const val PREFS = "mp1m_widget"

        /** json = {"nw":"…","label":"Ранний","sub":"…","todo":2,"pct":37} */
        fun push(ctx: Context, json: String) {
            // apply() writes to disk in the background, but it updates the in-memory preferences
            // at once, so the draw calls below already read the new JSON.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("data", json).apply()
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, Widget::class.java))
            for (id in ids) draw(ctx, mgr, id)
        }

        private fun draw(ctx: Context, mgr: AppWidgetManager, id: Int) {
            val v = RemoteViews(ctx.packageName, R.layout.widget)
            val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("data", null)
            // If nothing has been pushed yet, the layout's own texts stay and only the tap
            // handlers are set.
            if (raw != null) {
                try {
                    val o = JSONObject(raw)
                    v.setTextViewText(R.id.w_value, o.optString("nw", "—"))
                    v.setTextViewText(R.id.w_label, o.optString("label", "Нетно богатство"))
                    v.setTextViewText(R.id.w_sub, o.optString("sub", ""))
                    val todo = o.optInt("todo", 0)
                    v.setTextViewText(R.id.w_add, if (todo > 0) "＋ Запиши · $todo за днес" else "＋ Запиши разход")
                    // pct is read against a maximum of 100, so 37 fills 37% of the bar.
                    v.setProgressBar(R.id.w_bar, 100, o.optInt("pct", 0), false)
                } catch (e: Exception) {
                    // Only the JSONObject constructor can throw here, because the opt getters
                    // return defaults instead. So malformed JSON leaves the other views at their
                    // layout texts.
                    v.setTextViewText(R.id.w_value, "—")
                }
            }
            v.setOnClickPendingIntent(R.id.w_root, open(ctx, false))
            v.setOnClickPendingIntent(R.id.w_add, open(ctx, true))
            mgr.updateAppWidget(id, v)
        }

        internal fun open(ctx: Context, quick: Boolean): PendingIntent {
            val intent = Intent(ctx, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            if (quick) intent.putExtra("quick", true)
            val f = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // Intent matching ignores extras, so the two taps need different request codes.
            // Otherwise FLAG_UPDATE_CURRENT would merge them into one PendingIntent, and both
            // would carry whichever extras were set last.
            return PendingIntent.getActivity(ctx, if (quick) 8801 else 8800, intent, f)
        }
    }
}
