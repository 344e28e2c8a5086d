package eu.quavivia.vezna

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files

/** The phone's shared storage for tests: one table of files behind content://media, as MediaStore
 *  keeps it (relative paths end in "/"), each file's bytes in a temporary folder. Rows inserted
 *  through it also serve as documents for the system picker. */
class MediaProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val dir: File = Files.createTempDirectory("media").toFile()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, relative_path TEXT, mime_type TEXT, is_pending INTEGER)")
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values)
        v.getAsString("relative_path")?.let { if (!it.endsWith("/")) v.put("relative_path", "$it/") }
        return ContentUris.withAppendedId(uri, db.insert("files", null, v))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        uri.lastPathSegment?.toLongOrNull()
            ?.let { db.query("files", projection, "_id=?", arrayOf("$it"), null, null, sort) }
            ?: db.query("files", projection, selection, args, null, null, sort)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("files", values, "_id=?", arrayOf(uri.lastPathSegment))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}
