/*
 * Robolectric tests for the two home-screen widget providers. Each test creates a widget through
 * the shadow AppWidgetManager, drives it through the bridge or a click, and reads the widget's
 * current views back. The net-worth test checks the text shown before any data arrives, each field
 * the JSON sets, and the fallbacks for missing or unparsable data. The tap test checks which
 * MainActivity intent each click starts, then hands that intent to a running activity to see when
 * the page's onQuick is called.
 */
package eu.quavivia.vezna

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Both home-screen widgets, fed by the page through the bridge. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * getViewFor builds the widget's latest views, so this helper returns the text after the most
     * recent update.
     */
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()

    @Test fun netWorthWidgetShowsWhatThePageSends() {
        val id = widgets.createWidget(Widget::class.java, R.layout.widget)
        assertEquals("Нетно богатство", text(id, R.id.w_label))
        val b = launch().bridge
        b.setWidget("{\"nw\":\"12 500 лв\",\"label\":\"Ранний\",\"sub\":\"+3%\",\"todo\":2,\"pct\":37}")
        assertEquals("12 500 лв", text(id, R.id.w_value))
        assertEquals("Ранний", text(id, R.id.w_label))
        assertEquals("+3%", text(id, R.id.w_sub))
        assertEquals("＋ Запиши · 2 за днес", text(id, R.id.w_add))
        assertEquals(37, widgets.getViewFor(id).findViewById<ProgressBar>(R.id.w_bar).progress)
        b.setWidget("{\"nw\":\"1 лв\"}")
        assertEquals("＋ Запиши разход", text(id, R.id.w_add))
        // Malformed JSON replaces the earlier "1 лв" with the dash instead of keeping the last
        // value.
        b.setWidget("{not json")
        assertEquals("—", text(id, R.id.w_value))
    }

    @Test fun tapsOpenTheAppAndTheAddButtonReachesThePage() {
        val id = widgets.createWidget(Widget::class.java, R.layout.widget)
        widgets.getViewFor(id).findViewById<TextView>(R.id.w_add).performClick()
        val quick = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, quick.component!!.className)
        assertTrue(quick.getBooleanExtra("quick", false))
        widgets.getViewFor(id).performClick()
        // A click on the widget body opens the app without the quick extra, so only the add button
        // asks for a quick entry.
        assertTrue(!shadowOf(app).nextStartedActivity.hasExtra("quick"))
        // The page hears of it once it has loaded, and again when the running app is reopened.
        val run = Robolectric.buildActivity(MainActivity::class.java, quick).setup()
        val a = run.get()
        assertEquals(null, a.lastJs)
        // lastJs stays null until onPageFinished is called by hand, which shows the quick call
        // waits for the page to load.
        shadowOf(a.web).webViewClient.onPageFinished(a.web, shadowOf(a.web).lastLoadedUrl)
        assertEquals("window.onQuick && onQuick()", a.lastJs)
        // This overwrites lastJs, so the next check can only pass if the new intent calls onQuick
        // again.
        a.web.evaluateJavascript("other()", null)
        run.newIntent(Intent(quick))
        assertEquals("window.onQuick && onQuick()", a.lastJs)
    }

    @Test fun todayWidgetShowsTheDataOfTheDay() {
        val id = widgets.createWidget(TodayWidget::class.java, R.layout.widget_today)
        launch().bridge.widgetData("{\"title\":\"Днес\",\"text\":\"Похарчени 42 лв\"}")
        assertEquals("Днес", text(id, R.id.t_title))
        assertEquals("Похарчени 42 лв", text(id, R.id.t_text))
        widgets.getViewFor(id).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
