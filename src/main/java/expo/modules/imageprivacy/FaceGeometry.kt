/*
 * Decodes one stride level of a grid face detector into boxes in original-image pixels. Each
 * cell's class and objectness scores are combined and thresholded, and its offsets become a center
 * and size. The letterbox transform (scale, padX, padY) is then undone and offsetX and offsetY are
 * added, and overlapping boxes are all returned.
 */
package expo.modules.imageprivacy

import kotlin.math.exp
import kotlin.math.sqrt

internal object FaceGeometry {
    fun decode(
        cls: Array<FloatArray>,
        obj: Array<FloatArray>,
        bbox: Array<FloatArray>,
        stride: Int,
        scale: Float,
        padX: Float,
        padY: Float,
        offsetX: Int,
        offsetY: Int,
    ): List<Box> {
        // At stride 8, a 640 input gives 80 cells per side.
        val gridSize = 640 / stride
        require(cls.size == gridSize * gridSize && obj.size == cls.size && bbox.size == cls.size)
        val boxes = mutableListOf<Box>()

        cls.indices.forEach { index ->
            require(cls[index].size == 1 && obj[index].size == 1 && bbox[index].size == 4)
            // Geometric mean of the clamped scores, e.g. 0.81 and 0.49 give 0.63.
            val score = sqrt(cls[index][0].coerceIn(0f, 1f) * obj[index][0].coerceIn(0f, 1f))
            require(score.isFinite()) { "Invalid face model output" }
            if (score < 0.55f) return@forEach

            val cellRow = index / gridSize
            val cellColumn = index % gridSize
            // Cells are row-major: at gridSize 80, index 85 is row 1, column 5, so an offset of
            // 0.5 gives centerX (5 + 0.5) * 8 = 44.
            val centerX = (cellColumn + bbox[index][0]) * stride
            val centerY = (cellRow + bbox[index][1]) * stride
            val width = exp(bbox[index][2]) * stride
            val height = exp(bbox[index][3]) * stride
            require(listOf(centerX, centerY, width, height).all { it.isFinite() }) {
                "Invalid face box"
            }

            boxes.add(
                Box(
                    left = ((centerX - width / 2f) - padX) / scale + offsetX,
                    top = ((centerY - height / 2f) - padY) / scale + offsetY,
                    right = ((centerX + width / 2f) - padX) / scale + offsetX,
                    bottom = ((centerY + height / 2f) - padY) / scale + offsetY,
                    score = score,
                ),
            )
        }

        return boxes
    }
}
