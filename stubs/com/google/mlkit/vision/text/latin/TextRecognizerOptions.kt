/* Stand-in for ML Kit's Latin-script recogniser options (served only as an Android AAR). */
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
