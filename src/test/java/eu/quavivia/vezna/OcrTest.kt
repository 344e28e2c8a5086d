/*
 * Tests that the page's picture reaches text recognition and the result comes back as a script
 * call. png draws black text on a white canvas with AWT and Base64-encodes it the way the page
 * would send it. The second test makes undecodable bytes give a null bitmap, so the failure
 * message path runs.
 */
package eu.quavivia.vezna

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory

/** Text recognition of a picture that the page sends. */
@RunWith(RobolectricTestRunner::class)
class OcrTest {
    /** A PNG of black text on white, as Base64. */
    private fun png(text: String): String {
        // 420 by 90 pixels with the baseline at y = 60 leaves room for 40-point glyphs.
        val img = BufferedImage(420, 90, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, img.width, img.height)
        g.color = Color.BLACK
        g.font = Font("DejaVu Sans", Font.PLAIN, 40)
        g.drawString(text, 20, 60)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        // The standard encoder adds no line breaks.
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    @Test fun recognisedTextReachesThePage() {
        val a = launch()
        assertTrue(a.bridge.ocrAvailable())
        a.bridge.ocrImage(png("Total 1250"))
        // Recognised text is passed as one quoted string argument.
        assertEquals("window.ocrDone && ocrDone(\"Total 1250\")", a.lastJs)
    }

    @Test fun aPictureThatIsNoImageGivesTheMessage() {
        // As on a phone: bytes that are no image decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val a = launch()
        a.bridge.ocrImage(Base64.getEncoder().encodeToString("no image".toByteArray()))
        // On failure the first argument is empty and the second is the message.
        assertEquals("window.ocrDone && ocrDone('', \"снимката не се отвори\")", a.lastJs)
    }
}
