package eu.quavivia.vezna

import android.webkit.JavascriptInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app under Robolectric, the Android host here, and prints what it shows.
 *  Not part of the tests: `mvn -B -q test -Dtest=Launcher`. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test fun start() {
        val a = launch()
        println("page: " + shadowOf(a.web).lastLoadedUrl)
        println(a.assets.open("index.html").reader().readText())
        val calls = WebAppBridge::class.java.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
        println("bridge \"Android\": " + a.bridge.javaClass.simpleName + ", " + calls.map { it.name }.sorted())
    }
}
