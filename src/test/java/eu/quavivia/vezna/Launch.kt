package eu.quavivia.vezna

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as Android does. */
fun launch(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

val MainActivity.web: WebView
    get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

/** The object that MainActivity registered for the page as "Android". */
val MainActivity.bridge: WebAppBridge
    get() = shadowOf(web).getJavascriptInterface("Android") as WebAppBridge

/** The last script that the app ran on the page. */
val MainActivity.lastJs: String?
    get() = shadowOf(web).lastEvaluatedJavascript
