package au.solraro.assetlog.scan

/** A piece of recognized text with its position and line height. */
data class TextPiece(
    val text: String,
    val left: Float,
    val top: Float,
    val height: Float,
)
