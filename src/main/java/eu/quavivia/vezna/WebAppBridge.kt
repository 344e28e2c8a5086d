/*
 * Connects a WebView page to native phone features: each @JavascriptInterface method stores data
 * in SharedPreferences, reads or writes files through MediaStore, a direct file path or a chosen
 * document URI, or passes the call to a constructor callback or a helper object. Storage calls
 * return their result directly. Wear pairing and text recognition answer later by running
 * JavaScript on the page through MainActivity.sendToPage. Almost every method catches all
 * exceptions and returns a neutral value such as false, "" or "[]", so a failure never throws into
 * the page. Calls that change the window or show UI are moved to the main thread first.
 */
package eu.quavivia.vezna

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.io.File
import java.io.FileOutputStream

import org.json.JSONException
import org.json.JSONObject

/**
 * Bridge между уеб приложението и нативните възможности на телефона: запис в
 * хранилище, печат, биометрия, напомняния и смяна на цветовата тема.
 *
 * Уеб приложението вика само изрично обявените тук @JavascriptInterface методи.
 */
class WebAppBridge(
    private val ctx: Context,
    private val onPrint: () -> Unit,
    private val onTheme: (dark: Boolean) -> Unit,
    private val onBio: () -> Unit,
    /** Отваряне на адрес извън приложението. */
    private val onOpen: (String) -> Unit,
    private val onAsset: (String) -> Unit,
) {
    /**
     * One private preferences file backs save/load and also holds the cloud_uri entry read by
     * cloudUri, so page keys and that entry share one namespace.
     */
    private val prefs = ctx.getSharedPreferences("mp1m", Context.MODE_PRIVATE)

    @JavascriptInterface
    fun save(key: String, value: String) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // load call made right after already sees the new value.
        prefs.edit().putString(key, value).apply()
    }

    /**
     * Returns null when the key was never saved.
     */
    @JavascriptInterface
    fun load(key: String): String? = prefs.getString(key, null)

    /**
     * Данни за приспособлението „Днес": записваме ги и поискваме
     * приспособлението да се прерисува.
     */
    @JavascriptInterface
    fun widgetData(json: String) {
        try {
            // The widget data is kept in its own preferences file, apart from the page's key/value
            // store.
            ctx.getSharedPreferences("mp1m_widget_today", Context.MODE_PRIVATE)
                .edit().putString("data", json).apply()
            // The refresh runs only after the new JSON is stored, so the redraw reads the current
            // data.
            TodayWidget.refresh(ctx)
        } catch (_: Exception) {
            // Приспособлението е по желание — грешка не трябва да счупи уеб страницата.
        }
    }

    /**
     * Пазител на екрана: FLAG_SECURE скрива съдържанието в Последни и
     * спира екранните снимки.
     */
    @JavascriptInterface
    fun setSecure(on: Boolean) {
        // Does nothing when the context is not an Activity, because only an Activity has a window
        // to flag.
        val act = ctx as? Activity ?: return
        // Bridge methods are not called on the main thread, and window flags must be changed on
        // it.
        act.runOnUiThread {
            if (on) act.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
            else act.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /** Печат на страницата. */
    @JavascriptInterface
    fun printPage() {
        onPrint()
    }

    // Огледално копие в Documents/Vezna.
    private val SAFE_DIR = "Documents/Vezna"
    private val SAFE_NAME = "vezna-данни.json"

    /**
     * Finds the MediaStore row named SAFE_NAME whose relative path contains "Documents/Vezna/",
     * and returns its content URI. Returns null when there is no match or the query fails.
     */
    private fun findMirrorUri(): Uri? {
        return try {
            val resolver = ctx.contentResolver
            val col = MediaStore.Files.getContentUri("external")
            val cursor = resolver.query(
                col, arrayOf(MediaStore.Files.FileColumns._ID),
                "${MediaStore.Files.FileColumns.DISPLAY_NAME}=? AND ${MediaStore.Files.FileColumns.RELATIVE_PATH} LIKE ?",
                arrayOf(SAFE_NAME, "%$SAFE_DIR/%"), null
            ) ?: return null
            // Only the first matching row is used. Column 0 is the _ID asked for in the
            // projection.
            cursor.use { if (it.moveToFirst()) ContentUris.withAppendedId(col, it.getLong(0)) else null }
        } catch (_: Exception) { null }
    }

    /** Записва пълното копие. false само при грешка. */
    @JavascriptInterface
    fun mirrorSave(json: String): Boolean {
        return try {
            val bytes = json.toByteArray(Charsets.UTF_8)
            // Before Android 10 the mirror is a plain file under the public Documents folder, and
            // mirrorLoad reads the same path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Vezna")
                if (!dir.exists()) dir.mkdirs()
                File(dir, SAFE_NAME).writeBytes(bytes)
                true
            } else {
                val resolver = ctx.contentResolver
                var uri = findMirrorUri()
                if (uri != null) {
                    // Mode "wt" truncates the file first, so a shorter JSON does not leave the
                    // tail of the older, longer copy behind.
                    resolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
                    true
                } else {
                    val v = ContentValues().apply {
                        put(MediaStore.Files.FileColumns.DISPLAY_NAME, SAFE_NAME)
                        put(MediaStore.Files.FileColumns.MIME_TYPE, "application/json")
                        put(MediaStore.Files.FileColumns.RELATIVE_PATH, SAFE_DIR)
                    }
                    // With no existing row, a new entry is inserted under SAFE_DIR. Later saves
                    // find it through findMirrorUri and overwrite it instead of adding duplicates.
                    uri = resolver.insert(MediaStore.Files.getContentUri("external"), v)
                    uri?.let { u -> resolver.openOutputStream(u)?.use { it.write(bytes) } }
                    true
                }
            }
        } catch (_: Exception) { false }
    }

    /** Чете огледалото от Documents. "" ако го няма / недостъпно. */
    @JavascriptInterface
    fun mirrorLoad(): String {
        return try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val f = File(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Vezna"), SAFE_NAME)
                if (f.exists()) f.readText(Charsets.UTF_8) else ""
            } else {
                // Any missing step (no row found, or a stream that cannot open) gives "", the same
                // value used for "no mirror".
                val uri = findMirrorUri() ?: return ""
                val ins = ctx.contentResolver.openInputStream(uri) ?: return ""
                ins.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }
        } catch (_: Exception) { "" }
    }

    /**
     * Връща {"size":N,"has":true} или "" ако огледалото го няма.
     */
    @JavascriptInterface
    fun mirrorInfo(): String {
        return try {
            val text = mirrorLoad()
            // An empty mirror file also counts as absent here, because mirrorLoad returns "" both
            // for a missing file and for an empty one.
            if (text.isEmpty()) return ""
            // size is the length of the text in UTF-16 characters, not bytes. For example, "абв"
            // gives 3 even though it takes 6 bytes in UTF-8.
            JSONObject().apply { put("size", text.length); put("has", true) }.toString()
        } catch (_: Exception) { "" }
    }

    /**
     * Записва файла в публичната папка „Изтегляния". На Android 10+ през
     * MediaStore.Downloads, по-рано — директно като файл.
     */
    @JavascriptInterface
    fun saveFile(name: String, base64: String, mime: String) {
        try {
            // Malformed Base64 throws here, and the catch below turns that into a toast.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    // IS_PENDING = 1 keeps the new download hidden from other apps until the bytes
                    // are written and the flag is set back to 0.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val resolver = ctx.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return
                resolver.openOutputStream(uri)?.use { it.write(bytes) }
                values.clear()
                // The ContentValues object is cleared and reused, so the update changes only the
                // pending flag.
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            } else {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!dir.exists()) dir.mkdirs()
                val target = File(dir, name)
                // Rejects names that resolve outside Downloads. For example, "../x.pdf" gives a
                // canonical path outside dir, require throws, and the user sees the toast.
                require(target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                    "невалидно име на файл"
                }
                FileOutputStream(target).use { it.write(bytes) }
            }
        } catch (e: Exception) {
            // Every failure, including the require above, is reported to the user as a toast
            // instead of a return value.
            toast("Записът не бе успешен: ${e.message ?: "неизвестна грешка"}")
        }
    }

    /** Насрочва напомнянията по подадения JSON. */
    @JavascriptInterface
    fun setReminders(json: String) {
        try {
            Reminders.schedule(ctx, json)
        } catch (_: Exception) {
            // Неуспешно насрочване не трябва да счупи уеб приложението.
        }
    }

    @JavascriptInterface
    fun setTheme(dark: Boolean) {
        onTheme(dark)
    }

    /** Запазва избраната тема; "dark" и "oled" се смятат за тъмни. */
    @JavascriptInterface
    fun setThemeMode(mode: String) {
        try {
            ctx.getSharedPreferences("mp1m_ui", Context.MODE_PRIVATE)
                .edit().putString("theme", mode).apply()
            // The raw mode is saved unchanged, but the callback gets only a dark/light flag. For
            // example, "oled" gives true and "light" gives false.
            onTheme(mode == "dark" || mode == "oled")
        } catch (_: Exception) {
            // Темата е козметика; не бива да счупва приложението.
        }
    }

    /** Биометрична проверка. */
    @JavascriptInterface
    fun biometric() {
        onBio()
    }

    /** Отваря адрес извън приложението. */
    @JavascriptInterface
    fun openUrl(url: String) {
        onOpen(url)
    }

    /** Opens a bundled asset by name. */
    @JavascriptInterface
    fun openAsset(name: String) {
        onAsset(name)
    }

    /** Подава данните на приспособлението. */
    @JavascriptInterface
    fun setWidget(json: String) {
        try {
            Widget.push(ctx, json)
        } catch (_: Exception) {
            // Приспособлението е допълнение — никога не трябва да счупи страницата.
        }
    }

    // === Гривна (Huawei Wear Engine) ===

    /** Текущото състояние на връзката като JSON обект за страницата. */
    @JavascriptInterface
    fun wearStatus(): String {
        // If the status call throws, the page still receives a valid JSON object with state
        // "unavailable".
        return try { WearBridge.status(ctx) }
        catch (_: Exception) { "{\"state\":\"unavailable\"}" }
    }

    /** Ръчно сдвояване; състоянието се връща на страницата през onWearStatus. */
    @JavascriptInterface
    fun wearConnect() {
        val act = ctx as? MainActivity ?: return
        try {
            act.runOnUiThread {
                // connect runs on the UI thread. Each status string it reports is quoted into a
                // JavaScript string literal, and the window.onWearStatus check skips the call when
                // the page has not defined that handler.
                WearBridge.connect(ctx) { st ->
                    act.sendToPage("window.onWearStatus && onWearStatus(" + JSONObject.quote(st) + ")")
                }
            }
        } catch (_: Exception) { }
    }

    /** Включва/изключва гривната; при включване започва да слуша. */
    @JavascriptInterface
    fun wearEnable(on: Boolean) {
        try {
            WearBridge.setEnabled(ctx, on)
            // Listening starts only when the device is being enabled. Disabling does not call
            // listen.
            if (on) WearBridge.listen(ctx)
        } catch (_: Exception) { }
    }

    /** Праща данните към гривната. */
    @JavascriptInterface
    fun wearPush(json: String): Boolean {
        return try { WearBridge.push(ctx, json) }
        catch (_: Exception) { false }
    }

    @JavascriptInterface
    fun wearTake(): String {
        // On failure it returns "[]", an empty JSON array, so the page can always parse the
        // result.
        return try { WearBridge.takeQueue(ctx) }
        catch (_: Exception) { "[]" }
    }

    @JavascriptInterface
    fun wearAck(ids: String) {
        // The ids string is passed to ackQueue unchanged. Any failure is ignored.
        try { WearBridge.ackQueue(ctx, ids) } catch (_: Exception) { }
    }

    // === Дневно известие ===

    @JavascriptInterface
    fun setDaily(lastDay: String, weeklyJson: String, enabled: Boolean) {
        try { Daily.setState(ctx, lastDay, weeklyJson, enabled) } catch (_: Exception) { }
    }

    /** Взема натрупаната опашка от Daily. */
    @JavascriptInterface
    fun takeQueue(): String {
        return try { Daily.takeQueue(ctx) } catch (_: Exception) { "" }
    }

    // === Избран документ (cloud_uri) ===

    private fun cloudUri(): Uri? {
        // Returns null while no document has been chosen. Otherwise it parses the stored string
        // back into a Uri.
        val s = prefs.getString("cloud_uri", null) ?: return null
        return Uri.parse(s)
    }

    /** Системният документен избор (SAF). Отговорът се поема в MainActivity. */
    @JavascriptInterface
    fun cloudPick() {
        (ctx as? MainActivity)?.pickCloud()
    }

    @JavascriptInterface
    fun cloudWrite(text: String): Boolean {
        val u = cloudUri() ?: return false
        return try {
            // Mode "wt" truncates the document so that the old content is fully replaced. If
            // openOutputStream returns null, nothing is written but true is still returned.
            ctx.contentResolver.openOutputStream(u, "wt")?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            true
        } catch (_: Exception) { false }
    }

    @JavascriptInterface
    fun cloudRead(): String {
        val u = cloudUri() ?: return ""
        return try {
            // A null stream and any exception both give "", the same value as "no document
            // chosen".
            ctx.contentResolver.openInputStream(u)?.use { it.bufferedReader(Charsets.UTF_8).readText() } ?: ""
        } catch (_: Exception) { "" }
    }

    /** {"has":bool,"name":"..."} за страницата да покаже избраното. */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun cloudInfo(): String {
        val u = cloudUri() ?: return ""
        // The name is "" when the context is not a MainActivity.
        val name = (ctx as? MainActivity)?.docName(u) ?: ""
        return JSONObject().apply { put("has", true); put("name", name) }.toString()
    }

    @JavascriptInterface
    fun cloudForget() {
        val u = cloudUri()
        if (u != null) {
            // Releases the persisted read/write grant. A failure here is ignored so that the
            // stored URI below is still removed.
            try { ctx.contentResolver.releasePersistableUriPermission(u,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) } catch (_: Exception) { }
        }
        // Removing the entry makes cloudUri return null, so cloudWrite, cloudRead and cloudInfo
        // then report no document.
        prefs.edit().remove("cloud_uri").apply()
    }

    // ===== OCR (ML Kit) =====
    // Разпознаване на текст в подадена снимка; резултатът се връща на
    // страницата през ocrDone().

    @JavascriptInterface
    fun ocrAvailable(): Boolean = true

    @JavascriptInterface
    fun ocrImage(b64: String) {
        val act = ctx as? MainActivity ?: return
        try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            // decodeByteArray returns null for bytes that are not a supported image, and that case
            // is reported as a failure.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bmp == null) { ocrImageFail(act, "снимката не се отвори"); return }
            // Rotation 0 means the bitmap is read exactly as decoded, with no turn applied.
            val img = InputImage.fromBitmap(bmp, 0)
            // Recognition runs asynchronously. The method returns at once, and the page gets the
            // text later through ocrDone(text). The client is closed once recognition completes.
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            recognizer.process(img)
                .addOnSuccessListener { r ->
                    act.sendToPage("window.ocrDone && ocrDone(" + JSONObject.quote(r.text) + ")")
                }
                .addOnFailureListener { e -> ocrImageFail(act, e.message ?: "грешка") }
                .addOnCompleteListener { recognizer.close() }
        } catch (e: Throwable) {
            // It catches Throwable instead of Exception, so errors such as running out of memory
            // while decoding a large image are also reported through ocrDone.
            ocrImageFail(act, e.message ?: "грешка")
        }
    }

    private fun ocrImageFail(act: MainActivity, msg: String) {
        // A failure reaches the same ocrDone callback with empty text and the quoted message as
        // its second argument.
        act.sendToPage("window.ocrDone && ocrDone('', " + JSONObject.quote(msg) + ")")
    }

    /** Показва кратко съобщение (Toast) — напр. при неуспешен запис. */
    @JavascriptInterface
    fun toast(msg: String) {
        // Posting to the main looper lets toast be called from bridge threads and from saveFile's
        // catch block alike.
        Handler(ctx.mainLooper).post {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
