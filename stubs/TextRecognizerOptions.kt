// Stand-in for ML Kit's Latin text recognizer options (play-services-mlkit-text-recognition): see
// TextRecognition.kt beside this file.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
