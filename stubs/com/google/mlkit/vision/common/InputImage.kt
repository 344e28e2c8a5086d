/* Stand-in for ML Kit's InputImage (served only as an Android AAR): the image handed to the text
 * recogniser stand-in, which reads it upright whatever rotation is given. */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
