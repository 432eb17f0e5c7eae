/*
 * Plain JUnit tests, without Robolectric, of the module's pixel arithmetic: detector outputs
 * turned into Box values in source-image pixels, plate screening and suppression, box padding and
 * the nudity model's input layout. Each test builds small arrays by hand so every expected number
 * can be traced. The decode tests undo the letterbox offset, then the scale, then the window
 * position, in that order.
 */
package expo.modules.imageprivacy

import kotlin.math.ln
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GeometryTest {
  @Test
  fun `FaceGeometry decode keeps cells from 0_55 and maps them to source pixels`() {
    // Stride 16 gives a 40 by 40 grid; cell 3 is row 0, column 3.
    val cls = Array(1600) { floatArrayOf(0f) }; val obj = Array(1600) { floatArrayOf(0f) }; val bbox = Array(1600) { floatArrayOf(0f, 0f, 0f, 0f) }
    // The box spans 40 to 72 by 0 to 16. Less the letterbox it is 32 to 64; halved, 16 to 32 by 0
    // to 8; moved by the window, 116 to 132 by 10 to 18, with score 1.
    cls[3][0] = 1f; obj[3][0] = 1f; bbox[3] = floatArrayOf(0.5f, 0.5f, ln(2f), 0f)
    // Cell 40 is row 1, column 0. With class and object both 0.5 its score falls under 0.55, so it
    // is dropped.
    cls[40][0] = 0.5f; obj[40][0] = 0.5f
    // Centre 56, 8; size 32 by 16; letterbox 8 by 0 at scale 2; window at 100, 10.
    assertEquals(listOf(Box(116f, 10f, 132f, 18f, 1f)), FaceGeometry.decode(cls, obj, bbox, 16, 2f, 8f, 0f, 100, 10))
    // 1599 cells fall one short of the 40 by 40 grid that stride 16 gives, so decode refuses them.
    assertThrows(IllegalArgumentException::class.java) { FaceGeometry.decode(cls.copyOf(1599) as Array<FloatArray>, obj, bbox, 16, 1f, 0f, 0f, 0, 0) }
  }

  @Test
  fun `PlateGeometry priors are 4385 in row, column and size order`() {
    val priors = PlateGeometry.priors
    assertEquals(4385, priors.size)
    // Index 1 keeps centre 4, 4 with the next size; index 3 is the next column, 8 pixels on; index
    // 120 is the next row. A first-level row therefore holds 40 cells of three priors each.
    assertArrayEquals(floatArrayOf(4f, 4f, 16f), priors[1], 0f)
    assertArrayEquals(floatArrayOf(12f, 4f, 10f), priors[3], 0f)
    assertArrayEquals(floatArrayOf(4f, 12f, 10f), priors[120], 0f)
    assertArrayEquals(floatArrayOf(288f, 160f, 256f), priors.last(), 0f)
  }

  @Test
  fun `PlateGeometry decode keeps scores from 0_85 and boxes the four landmarks`() {
    val loc = Array(4385) { FloatArray(14) }; val conf = Array(4385) { FloatArray(2) }; val iou = Array(4385) { FloatArray(1) }
    // The landmarks land at 3,3, 5,4, 6,5 and 4,7, a box from 3 to 6 by 3 to 7. Less the
    // letterbox, doubled for scale 0.5 and moved by the window, it becomes 14 to 20 by 22 to 30.
    conf[0][1] = 1f; iou[0][0] = 1f
    // Prior 0 is at 4, 4 with size 10, so each offset moves a landmark by one pixel; 8 and 9 are not used.
    loc[0] = floatArrayOf(0f, 0f, 0f, 0f, -1f, -1f, 1f, 0f, 50f, 50f, 2f, 1f, 0f, 3f)
    // Prior 1, with confidence 0.9 and IoU 0.8, scores under 0.85 and is dropped.
    conf[1][1] = 0.9f; iou[1][0] = 0.8f
    // Letterbox 1 by 2 at scale 0.5; window at 10, 20.
    assertEquals(listOf(Box(14f, 22f, 20f, 30f, 1f)), PlateGeometry.decode(loc, conf, iou, 0.5f, 1f, 2f, 10, 20))
  }

  @Test
  fun `PlateGeometry plausible rejects tiny, upright, too wide, too large and too tall boxes`() {
    // The rejects below are, in order: 7 by 4, an upright 10 by 20, 9 to 1 at 90 by 10, 300 by 120
    // in 400 by 400, and 200 by 150 in 1000 by 400.
    assertTrue(PlateGeometry.plausible(Box(0f, 0f, 40f, 10f), 400, 400))
    assertFalse(PlateGeometry.plausible(Box(0f, 0f, 7f, 4f), 400, 400))
    assertFalse(PlateGeometry.plausible(Box(0f, 0f, 10f, 20f), 400, 400))
    assertFalse(PlateGeometry.plausible(Box(0f, 0f, 90f, 10f), 400, 400))
    assertFalse(PlateGeometry.plausible(Box(0f, 0f, 300f, 120f), 400, 400))
    assertFalse(PlateGeometry.plausible(Box(0f, 0f, 200f, 150f), 1000, 400))
  }

  @Test
  fun `PlateGeometry needsManualReview for more than three plates or over a quarter of the image`() {
    val plate = Box(0f, 0f, 40f, 10f)
    assertFalse(PlateGeometry.needsManualReview(List(3) { plate }, 400, 400))
    assertTrue(PlateGeometry.needsManualReview(List(4) { plate }, 400, 400))
    // 250 by 170 is 42,500 of 160,000 pixels, about 27 percent, which is over a quarter.
    assertTrue(PlateGeometry.needsManualReview(listOf(Box(0f, 0f, 250f, 170f)), 400, 400))
  }

  @Test
  fun `PlateGeometry nms suppresses IoU above 0_30 and drops empty or inverted boxes`() {
    // The inverted and empty boxes go first despite score 1. The box from 5 to 15 overlaps kept by
    // 50 of 150, IoU 0.33, so it is suppressed; apart overlaps by 40 of 160, IoU 0.25, so it
    // stays.
    val kept = Box(0f, 0f, 10f, 10f, 0.9f); val apart = Box(6f, 0f, 16f, 10f, 0.7f)
    val boxes = listOf(apart, Box(5f, 0f, 15f, 10f, 0.8f), Box(10f, 0f, 5f, 10f, 1f), Box(0f, 0f, 0f, 10f, 1f), kept)
    assertEquals(listOf(kept, apart), PlateGeometry.nms(boxes))
  }

  @Test
  fun `Box padded grows by a fraction of its size and clamps to the image`() {
    // 20 by 10 grows by 5 and 2.5 on each side. The second box, 28 by 8, grows by 7 and 2 to -5,
    // -2, 37, 10, then clamps to 0, 0, 32, 9 and keeps its score.
    assertEquals(Box(5f, 7.5f, 35f, 22.5f), Box(10f, 10f, 30f, 20f).padded(0.25f, 100, 100))
    assertEquals(Box(0f, 0f, 32f, 9f, 0.5f), Box(2f, 0f, 30f, 8f, 0.5f).padded(0.25f, 32, 9))
  }

  @Test
  fun `NsfwPreprocessor gives blue, green and red less their offsets`() {
    // 0xFF112233 has red 17, green 34 and blue 51, which the expected floats take in blue, green,
    // red order.
    val values = NsfwPreprocessor.toNhwcBgr(IntArray(224 * 224) { 0xFF112233.toInt() })
    assertEquals(224 * 224 * 3, values.remaining())
    assertArrayEquals(floatArrayOf(51f - 104f, 34f - 117f, 17f - 123f), floatArrayOf(values[0], values[1], values[2]), 0f)
    assertEquals("Unexpected nudity input size", assertThrows(IllegalArgumentException::class.java) { NsfwPreprocessor.toNhwcBgr(IntArray(3)) }.message)
  }
}
