/*
 * Decodes an anchor-based plate detector into boxes in image pixels and judges them. priors
 * matches the model's row order. decode keeps confident rows, builds each box from four landmarks
 * and runs greedy suppression. plausible and needsManualReview check the results against the image
 * size.
 */
package expo.modules.imageprivacy

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

internal object PlateGeometry {
    private val sizes = arrayOf(
        intArrayOf(10, 16, 24),
        intArrayOf(32, 48),
        intArrayOf(64, 96),
        intArrayOf(128, 192, 256),
    )

    /**
     * Each level halves the grid and doubles the stride: 30x40 at 8, 15x20 at 16, 7x10 at 32 and
     * 3x5 at 64, with 3, 2, 2 and 3 sizes per cell. That gives 3600 + 600 + 140 + 45 = 4385
     * priors, each [centerX, centerY, size].
     */
    val priors: List<FloatArray> = buildList {
        var rows = 60
        var columns = 80
        sizes.forEachIndexed { level, levelSizes ->
            rows /= 2
            columns /= 2
            val stride = 8 shl level
            repeat(rows) { row ->
                repeat(columns) { column ->
                    levelSizes.forEach { anchorSize ->
                        add(
                            floatArrayOf(
                                (column + 0.5f) * stride,
                                (row + 0.5f) * stride,
                                anchorSize.toFloat(),
                            ),
                        )
                    }
                }
            }
        }
    }

    fun decode(
        loc: Array<FloatArray>,
        conf: Array<FloatArray>,
        iou: Array<FloatArray>,
        scale: Float,
        padX: Float,
        padY: Float,
        offsetX: Int,
        offsetY: Int,
    ): List<Box> {
        require(loc.size == priors.size && conf.size == priors.size && iou.size == priors.size)
        val boxes = mutableListOf<Box>()

        priors.indices.forEach { index ->
            require(loc[index].size == 14 && conf[index].size == 2 && iou[index].size == 1)
            // Geometric mean of the clamped class-1 confidence and the IoU estimate; only rows at
            // 0.85 or above are kept.
            val score = sqrt(conf[index][1].coerceIn(0f, 1f) * iou[index][0].coerceIn(0f, 1f))
            require(score.isFinite()) { "Invalid plate model output" }
            if (score < 0.85f) return@forEach

            val prior = priors[index]
            // Each landmark is the prior center shifted by offset * 0.1 * anchor size, then mapped
            // back through the letterbox and offset; the box spans the four points.
            val xs = listOf(4, 6, 10, 12).map { landmark ->
                (prior[0] + loc[index][landmark] * 0.1f * prior[2] - padX) / scale + offsetX
            }
            val ys = listOf(5, 7, 11, 13).map { landmark ->
                (prior[1] + loc[index][landmark] * 0.1f * prior[2] - padY) / scale + offsetY
            }
            require((xs + ys).all { it.isFinite() })
            boxes.add(Box(xs.min(), ys.min(), xs.max(), ys.max(), score))
        }

        return nms(boxes)
    }

    /**
     * After clamping, accepts boxes at least 8 by 4 pixels, 1 to 8 times wider than tall, within
     * 20 percent of the image area and 35 percent of its height; e.g. 100 by 25 in 1000 by 800
     * passes.
     */
    fun plausible(box: Box, imageWidth: Int, imageHeight: Int): Boolean {
        val padded = box.padded(0f, imageWidth, imageHeight)
        val width = padded.right - padded.left
        val height = padded.bottom - padded.top
        if (!width.isFinite() || !height.isFinite() || width < 8f || height < 4f) return false
        val ratio = width / height
        val imageArea = imageWidth.toFloat() * imageHeight.toFloat()
        return ratio in 1f..8f &&
            width * height / imageArea <= 0.20f &&
            height / imageHeight.toFloat() <= 0.35f
    }

    /**
     * More than three boxes, or clamped areas summing above 25 percent of the image with overlaps
     * counted twice, flag the image; a zero-area image never flags by area.
     */
    fun needsManualReview(boxes: List<Box>, imageWidth: Int, imageHeight: Int): Boolean {
        if (boxes.size > 3) return true
        val boxArea = boxes.sumOf { box ->
            val padded = box.padded(0f, imageWidth, imageHeight)
            ((padded.right - padded.left) * (padded.bottom - padded.top)).coerceAtLeast(0f).toDouble()
        }.toFloat()
        val imageArea = imageWidth.toFloat() * imageHeight.toFloat()
        return imageArea > 0f && boxArea / imageArea > 0.25f
    }

    fun nms(boxes: List<Box>): List<Box> {
        val retained = mutableListOf<Box>()
        // Highest score first; empty boxes, and any whose IoU with a kept box exceeds 0.30, are
        // dropped.
        boxes.sortedByDescending { it.score }.forEach { candidate ->
            if (candidate.right <= candidate.left || candidate.bottom <= candidate.top) return@forEach
            if (retained.any { overlap(it, candidate) > 0.30f }) return@forEach
            retained.add(candidate)
        }
        return retained
    }

    private fun overlap(a: Box, b: Box): Float {
        val intersection = max(0f, min(a.right, b.right) - max(a.left, b.left)) *
            max(0f, min(a.bottom, b.bottom) - max(a.top, b.top))
        val union = (a.right - a.left) * (a.bottom - a.top) +
            (b.right - b.left) * (b.bottom - b.top) -
            intersection
        // Intersection over union, or 0 when the union is not positive.
        return if (union > 0f) intersection / union else 0f
    }
}
