package eu.quavivia.vezna

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import org.json.JSONObject

/** Виджет „Днес": заглавие и текст, които страницата подава през widgetData
 *  ({"title":…,"text":…} в prefs mp1m_widget_today). Тап — отваря приложението. */
class TodayWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) draw(ctx, mgr, id)
    }

    companion object {
        /** Redraws every placed instance from the stored JSON. */
        fun refresh(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            for (id in mgr.getAppWidgetIds(ComponentName(ctx, TodayWidget::class.java))) draw(ctx, mgr, id)
        }

        private fun draw(ctx: Context, mgr: AppWidgetManager, id: Int) {
            val v = RemoteViews(ctx.packageName, R.layout.widget_today)
            val raw = ctx.getSharedPreferences("mp1m_widget_today", Context.MODE_PRIVATE).getString("data", null)
            // Before the first widgetData, and on malformed JSON, the layout's own texts stay.
            if (raw != null) {
                try {
                    val o = JSONObject(raw)
                    v.setTextViewText(R.id.t_title, o.optString("title", ""))
                    v.setTextViewText(R.id.t_text, o.optString("text", ""))
                } catch (_: Exception) { }
            }
            v.setOnClickPendingIntent(R.id.t_root, Widget.open(ctx, false))
            mgr.updateAppWidget(id, v)
        }
    }
}
