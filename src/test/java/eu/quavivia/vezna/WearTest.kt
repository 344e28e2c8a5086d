package eu.quavivia.vezna

import android.content.pm.PackageInfo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Huawei watch bridge, with the Wear Engine stand-in's one connected watch. */
@RunWith(RobolectricTestRunner::class)
class WearTest {
    private val app = RuntimeEnvironment.getApplication()

    /** WearBridge keeps what it found for the life of the process: each test is a new process. */
    @Before fun newProcess() {
        WearBridge::class.java.getDeclaredField("available").apply { isAccessible = true }.set(null, null)
    }

    private fun state(json: String) = JSONObject(json).getString("state")

    private fun ids(json: String) = JSONArray(json).let { q -> (0 until q.length()).map { q.getJSONObject(it).getString("id") } }

    @Test fun alarmsGoToTheWatchAndItsAcksComeBackOnce() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.huawei.health" })
        // The watch was turned on in an earlier run; acks reach only what the start listens with.
        app.getSharedPreferences("vezna_wear", 0).edit().putBoolean("enabled", true).commit()
        val a = launch()
        val b = a.bridge
        assertEquals("not_paired", state(b.wearStatus()))
        b.wearConnect()
        val sent = JSONArray("[" + a.lastJs!!.substringAfter("onWearStatus(").dropLast(1) + "]").getString(0)
        assertEquals("connected", state(sent))
        assertEquals("connected", state(b.wearStatus()))
        assertTrue(b.wearPush("{\"id\":\"a1\",\"at\":1}") && b.wearPush("{\"id\":\"b2\",\"at\":2}"))
        val got = JSONArray(b.wearTake())
        assertEquals(listOf("a1", "b2"), ids(got.toString()))
        assertEquals("huawei_watch", got.getJSONObject(1).getString("source"))
        // An ack that comes after the read stays queued when the read ones are acknowledged.
        b.wearPush("{\"id\":\"c3\",\"at\":3}")
        b.wearAck("|a1||b2|")
        assertEquals(listOf("c3"), ids(b.wearTake()))
        b.wearPush("{\"id\":\"a1\",\"at\":1}")
        assertEquals(listOf("c3"), ids(b.wearTake()))
        b.wearEnable(false)
        assertEquals("[]", b.wearTake())
        assertTrue(!b.wearPush("{\"id\":\"d4\"}"))
    }

    @Test fun withoutTheHealthAppTheWatchIsOff() {
        val b = launch().bridge
        assertEquals("no_health", state(b.wearStatus()))
        b.wearEnable(true)
        assertTrue(!b.wearPush("{\"id\":\"a1\"}"))
        assertEquals("[]", b.wearTake())
    }
}
