/* Stand-in for ML Kit text recognition (served only as Android AARs whose recogniser is native
 * Android code): process() hands the bitmap's pixels to Debian's `tesseract` command (package
 * tesseract-ocr), which does the recognition. It runs on the caller's thread and reads the image
 * upright, as WebAppBridge.ocrImage passes it (rotation 0). */
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.io.IOException

object TextRecognition {
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class Text(val text: String)

class TextRecognizer : Closeable {
    fun process(image: InputImage): Task<Text> {
        val f = File.createTempFile("ocr", ".ppm")
        return try {
            // The pixels as a binary PPM (P6): a header, then three bytes, R G B, a pixel.
            val b = image.bitmap
            val px = IntArray(b.width * b.height)
            b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
            val rgb = ByteArray(px.size * 3)
            for (i in px.indices) {
                rgb[3 * i] = (px[i] shr 16).toByte(); rgb[3 * i + 1] = (px[i] shr 8).toByte(); rgb[3 * i + 2] = px[i].toByte()
            }
            f.outputStream().use { it.write("P6\n${b.width} ${b.height}\n255\n".toByteArray()); it.write(rgb) }
            val p = ProcessBuilder("tesseract", f.path, "stdout").start()
            val out = p.inputStream.bufferedReader().readText()
            val err = p.errorStream.bufferedReader().readText()
            if (p.waitFor() != 0) throw IOException(err.trim().ifEmpty { "tesseract failed" })
            Task.succeeded(Text(out.trim()))
        } catch (e: Exception) {
            Task.failed(e)
        } finally {
            f.delete()
        }
    }

    /** Each process() call runs its own tesseract to the end: nothing stays open to release. */
    override fun close() {}
}
