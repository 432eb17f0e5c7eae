/*
 * Turns 224 by 224 packed-int pixels into a flat float buffer, three values per pixel, lowest byte
 * first, each minus a fixed per-channel offset.
 */
package expo.modules.imageprivacy

import java.nio.FloatBuffer

internal object NsfwPreprocessor {
    private const val PIXEL_COUNT = 224 * 224

    fun toNhwcBgr(pixels: IntArray): FloatBuffer {
        require(pixels.size == PIXEL_COUNT) { "Unexpected nudity input size" }
        val values = FloatBuffer.allocate(PIXEL_COUNT * 3)
        pixels.forEach { pixel ->
            values.put(((pixel and 0xFF) - 104).toFloat())
            values.put((((pixel ushr 8) and 0xFF) - 117).toFloat())
            values.put((((pixel ushr 16) and 0xFF) - 123).toFloat())
        }
        // Rewinds so readers start at index 0.
        values.rewind()
        return values
    }
}
