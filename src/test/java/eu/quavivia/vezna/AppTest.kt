/*
 * Robolectric tests that launch MainActivity and call its WebAppBridge as the page would. The
 * result is read back through shadows, prefs, the content resolver and the last script run on the
 * page. PrintSpy takes over PrintManager.print and records the job name in a static field. Before
 * each test, MediaProvider is registered under the MediaStore authority, so file writes and
 * queries go to its table and temp folder. The document-picker test inserts its own row there and
 * hands it back as the picker's result.
 */
package eu.quavivia.vezna

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/** The page's jobs on MainActivity and the bridge it registers, called as the page calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppTest.PrintSpy::class])
class AppTest {
    /** The system print service, which Robolectric lacks: it keeps the last job asked for. */
    @Implements(PrintManager::class)
    class PrintSpy {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
            printed = name
            return null
        }
        /**
         * Static, so the test can read it after the activity has printed; printPrintsTheWebView
         * clears it first.
         */
        companion object { var printed: String? = null }
    }

    @Before fun media() {
        // Registered afresh for each test, so every test starts with an empty files table.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
    }

    @Test fun startShowsThePageWithTheBridge() {
        val a = launch()
        assertEquals("file:///android_asset/index.html", shadowOf(a.web).lastLoadedUrl)
        assertTrue(a.web.settings.javaScriptEnabled && a.web.settings.domStorageEnabled)
        assertTrue(a.assets.open("index.html").reader().readText().contains("Vezna"))
        // MainActivity asks for POST_NOTIFICATIONS only at SDK 33 or above, so this passes only at
        // that level.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun pageStorageKeepsValuesAcrossStarts() {
        val a = launch()
        a.bridge.save("k", "v")
        // A second activity reads what the first saved, so the storage outlives the activity.
        assertEquals("v", launch().bridge.load("k"))
        assertNull(a.bridge.load("never"))
    }

    @Test fun mirrorKeepsOneCopyInDocuments() {
        val b = launch().bridge
        // Before any mirror save, the info is the empty string rather than JSON.
        assertEquals("", b.mirrorInfo())
        assertTrue(b.mirrorSave("{\"n\":\"дълъг текст\"}"))
        assertTrue(b.mirrorSave("{\"n\":\"абв\"}"))
        assertEquals("{\"n\":\"абв\"}", b.mirrorLoad())
        // 11 is the character count of the saved string {"n":"абв"}; in UTF-8 it would be 14
        // bytes.
        assertEquals("{\"size\":11,\"has\":true}", b.mirrorInfo())
        val rows = RuntimeEnvironment.getApplication().contentResolver.query(
            MediaStore.Files.getContentUri("external"), null, "relative_path=?", arrayOf("Documents/Vezna/"), null)!!
        // One row under the Documents path shows that the second save overwrote the first file
        // rather than adding one.
        assertEquals(1, rows.use { it.count })
    }

    @Test fun saveFileWritesToDownloadsOrToasts() {
        val b = launch().bridge
        // The content arrives as Base64 of "a;b" and must come back decoded.
        b.saveFile("report.csv", Base64.encodeToString("a;b".toByteArray(), Base64.DEFAULT), "text/csv")
        val cr = RuntimeEnvironment.getApplication().contentResolver
        val c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf("_id", "is_pending"), "_display_name=?", arrayOf("report.csv"), null)!!
        val uri = c.use {
            assertTrue(it.moveToFirst())
            // is_pending 0 means the row was released once the bytes were written.
            assertEquals(0, it.getInt(1))
            Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getString(0))
        }
        assertEquals("a;b", cr.openInputStream(uri)!!.use { it.reader().readText() })
        // Input that is not Base64 must not throw to the page; it ends in a toast.
        b.saveFile("x.bin", "not base64 !!!", "application/octet-stream")
        // The toast is posted to the main looper, so it exists only after idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Записът не бе успешен"))
    }

    @Test fun screenGuardSetsAndClearsFlagSecure() {
        val a = launch()
        a.bridge.setSecure(true)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        a.bridge.setSecure(false)
        assertEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test fun printPrintsTheWebView() {
        // Cleared so an earlier test's print cannot satisfy this one.
        PrintSpy.printed = null
        launch().bridge.printPage()
        // The job is named with the app_name string.
        assertEquals("Vezna", PrintSpy.printed)
    }

    @Test fun themeFollowsTheModeAndIsKeptForTheNextStart() {
        val a = launch()
        val dark = a.getColor(R.color.dark)
        // "oled" counts as a dark mode: dark bar colour and no light-status flag.
        a.bridge.setThemeMode("oled")
        assertEquals(dark, a.window.statusBarColor)
        assertEquals(0, a.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        // A fresh launch re-applies the saved mode from the "mp1m_ui" prefs in onCreate.
        assertEquals(dark, launch().window.statusBarColor)
        a.bridge.setTheme(false)
        assertEquals(a.getColor(R.color.light), a.window.statusBarColor)
        a.bridge.setThemeMode("light")
        // setThemeMode("light") replaces the saved "oled", so the next start is light.
        assertEquals(a.getColor(R.color.light), launch().window.statusBarColor)
    }

    @Test fun biometricSendsTheResultToThePage() {
        val a = launch()
        a.bridge.biometric()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The prompt answers through mainExecutor, so the script reaches the page only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.bioDone && bioDone(true)", a.lastJs)
        a.bridge.biometric()
        // Any authentication error maps to bioDone(false).
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "locked")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.bioDone && bioDone(false)", a.lastJs)
    }

    @Test fun openUrlAndOpenAsset() {
        val a = launch()
        // The URL leaves the app as an ACTION_VIEW intent.
        a.bridge.openUrl("https://example.org/help")
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/help", view.dataString)
        a.bridge.openAsset("index.html")
        assertEquals("file:///android_asset/index.html", shadowOf(a.web).lastLoadedUrl)
    }

    @Test fun chosenDocumentIsPickedWrittenReadAndForgotten() {
        val a = launch()
        val cr = a.contentResolver
        // The inserted row is the picked document; MediaProvider answers queries on its id, which
        // gives docName its display name.
        val doc = cr.insert(MediaStore.Files.getContentUri("external"),
            android.content.ContentValues().apply { put("_display_name", "vezna.json") })!!
        assertEquals("", a.bridge.cloudInfo())
        // Before a pick there is no "cloud_uri", so writing fails.
        assertTrue(!a.bridge.cloudWrite("x"))
        a.bridge.cloudPick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Delivers the picker's answer to onActivityResult with RESULT_OK and the document's URI.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(doc))
        // The name reaches the page as a JSON-quoted string.
        assertEquals("window.cloudPicked && cloudPicked(\"vezna.json\")", a.lastJs)
        assertEquals(doc, cr.persistedUriPermissions.single().uri)
        assertEquals(doc.toString(), a.getSharedPreferences("mp1m", Context.MODE_PRIVATE).getString("cloud_uri", null))
        assertTrue(a.bridge.cloudWrite("{\"a\":1}"))
        assertTrue(a.bridge.cloudWrite("{}"))
        // The second write replaced the first, so reading gives only "{}".
        assertEquals("{}", a.bridge.cloudRead())
        assertEquals("{\"has\":true,\"name\":\"vezna.json\"}", a.bridge.cloudInfo())
        // Forgetting clears the read and releases the persisted grant.
        a.bridge.cloudForget()
        assertEquals("", a.bridge.cloudRead())
        assertTrue(cr.persistedUriPermissions.isEmpty())
    }
}
