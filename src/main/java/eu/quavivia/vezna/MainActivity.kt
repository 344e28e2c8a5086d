package eu.quavivia.vezna

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.print.PrintManager
import android.provider.OpenableColumns
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/** Единственият екран: WebView със страницата и мост „Android" към телефона.
 *  Мостът вика методите тук от своя нишка, затова всичко по екрана минава през UI нишката. */
class MainActivity : Activity() {
    private lateinit var web: WebView
    // The widget's "quick" extra waits here until the page has loaded.
    private var quick = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                if (quick) { quick = false; sendQuick() }
            }
        }
        val bridge = WebAppBridge(this, ::print, ::theme, ::bio, ::open, ::asset)
        web.addJavascriptInterface(bridge, "Android")
        setContentView(web)
        // The theme saved by setThemeMode is applied again through it.
        getSharedPreferences("mp1m_ui", MODE_PRIVATE).getString("theme", null)?.let(bridge::setThemeMode)
        quick = intent.getBooleanExtra("quick", false)
        web.loadUrl("file:///android_asset/index.html")
        WearBridge.listen(this)
        // Reminders and the daily notice need the notification permission on Android 13+;
        // the pre-Android 10 file paths need storage.
        val want = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) Manifest.permission.WRITE_EXTERNAL_STORAGE else null
        if (want != null && checkSelfPermission(want) != PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(want), 1)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("quick", false)) sendQuick()
    }

    private fun sendQuick() = sendToPage("window.onQuick && onQuick()")

    fun sendToPage(js: String) {
        runOnUiThread { web.evaluateJavascript(js, null) }
    }

    private fun print() = runOnUiThread {
        val name = getString(R.string.app_name)
        (getSystemService(PRINT_SERVICE) as PrintManager).print(name, web.createPrintDocumentAdapter(name), null)
    }

    private fun theme(dark: Boolean) = runOnUiThread {
        val c = getColor(if (dark) R.color.dark else R.color.light)
        window.statusBarColor = c
        window.navigationBarColor = c
        // Dark icons on the light bars, light icons on the dark ones.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (dark) 0
            else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        web.setBackgroundColor(c)
    }

    private fun bio() = runOnUiThread {
        val done = { ok: Boolean -> sendToPage("window.bioDone && bioDone($ok)") }
        BiometricPrompt.Builder(this)
            .setTitle(getString(R.string.bio_title))
            .setNegativeButton(getString(R.string.bio_cancel), mainExecutor) { _, _ -> done(false) }
            .build()
            .authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = done(true)
                override fun onAuthenticationError(code: Int, msg: CharSequence) = done(false)
            })
    }

    private fun open(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun asset(name: String) = runOnUiThread { web.loadUrl("file:///android_asset/$name") }

    /** Системният избор на документ; отговорът идва в onActivityResult. */
    fun pickCloud() {
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_CLOUD)
    }

    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        val uri = data?.data
        if (req != PICK_CLOUD || res != RESULT_OK || uri == null) return
        // The grant is kept across restarts, and the bridge reads the uri from prefs "mp1m".
        contentResolver.takePersistableUriPermission(uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        getSharedPreferences("mp1m", MODE_PRIVATE).edit().putString("cloud_uri", uri.toString()).apply()
        sendToPage("window.cloudPicked && cloudPicked(" + JSONObject.quote(docName(uri) ?: "") + ")")
    }

    /** The document's display name, or null when the provider gives none. */
    fun docName(uri: Uri): String? =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    companion object {
        private const val PICK_CLOUD = 41
    }
}
