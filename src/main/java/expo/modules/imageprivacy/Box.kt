/*
 * Axis-aligned pixel rectangle with a detection score, produced by the face and plate decoders.
 */
package expo.modules.imageprivacy

data class Box(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val score: Float = 1.0f,
) {
    /**
     * Grows each side by fraction of its own width or height, then clamps to the image; fraction 0
     * only clamps.
     */
    fun padded(fraction: Float, width: Int, height: Int): Box {
        val deltaX = (right - left) * fraction
        val deltaY = (bottom - top) * fraction
        val maxWidth = width.toFloat()
        val maxHeight = height.toFloat()

        return Box(
            left = (left - deltaX).coerceIn(0f, maxWidth),
            top = (top - deltaY).coerceIn(0f, maxHeight),
            right = (right + deltaX).coerceIn(0f, maxWidth),
            bottom = (bottom + deltaY).coerceIn(0f, maxHeight),
            score = score,
        )
    }
}
