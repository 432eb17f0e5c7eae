/*
 * Exposes an Expo native module that screens a local image for nudity, pixelates faces and licence
 * plates found by ONNX Runtime models, and writes WebP results to a cache folder. processAsync
 * decodes the image, rejects it if the nudity score is too high, saves an unredacted copy, then
 * pixelates detected boxes in place and saves the redacted copy. Every saved file's SHA-256 is
 * recorded in an in-memory receipts map, and verifyAsync and redactAsync accept only URIs whose
 * current bytes still match their receipt. All calls and teardown share one lock, which also
 * guards the lazily created model sessions.
 */
package expo.modules.imageprivacy

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.nio.FloatBuffer
import java.security.MessageDigest
import java.util.UUID

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

class ImagePrivacyModule : Module() {
  private var faceSession: OrtSession? = null
  private var nsfwSession: OrtSession? = null
  private var plateSession: OrtSession? = null
  private val lock = Any()
  /**
   * Maps each file URI written by save to the hex SHA-256 of its bytes; it is cleared on destroy,
   * so receipts do not outlive the module instance.
   */
  private val receipts = mutableMapOf<String, String>()
  private val environment: OrtEnvironment by lazy { OrtEnvironment.getEnvironment() }
  override fun definition() = ModuleDefinition {
    Name("ImagePrivacy")
    // Every entry point holds the same lock, so only one inference or save runs at a time and each
    // nullable session is created at most once.
    AsyncFunction("processAsync") { uri: String -> synchronized(lock) { process(uri) } }
    AsyncFunction("verifyAsync") { uri: String -> synchronized(lock) { verify(uri) } }
    AsyncFunction("redactAsync") { uri: String, rectangles: List<Map<String, Double>> ->
      synchronized(lock) {
        // Only files this module wrote and that are unchanged since can be redacted; an unknown or
        // altered URI fails here before any decoding.
        require(verify(uri)) { "Image is not a verified privacy output" }
        require(rectangles.isNotEmpty() && rectangles.size <= 50)
        val bitmap = decode(uri)
        try {
          rectangles.forEach {
            val x = requireNotNull(it["x"]); val y = requireNotNull(it["y"]); val width = requireNotNull(it["width"]); val height = requireNotNull(it["height"])
            // Rectangles are fractions of the image size, and edges may reach 1.001 rather than
            // exactly 1, so x 0.6 with width 0.4005 still passes.
            require(listOf(x, y, width, height).all(Double::isFinite) && x >= 0 && y >= 0 && width > 0 && height > 0 && x + width <= 1.001 && y + height <= 1.001)
            // Converts fractions to pixels; x 0.25 and width 0.5 on an 800-wide image give left
            // 200 and right 600.
            pixelate(bitmap, Box((bitmap.width * x).toFloat(), (bitmap.height * y).toFloat(), ((x + width) * bitmap.width).toFloat(), ((y + height) * bitmap.height).toFloat()))
          }
          // The result is a new file with quality 65 and zero face and plate counts; the input
          // file keeps its own receipt.
          save(bitmap, 0, 0)
        } finally { bitmap.recycle() }
      }
    }
    OnDestroy {
      // Sessions are closed and nulled, so a later call would load and check the models again.
      synchronized(lock) { plateSession?.close(); faceSession?.close(); nsfwSession?.close(); plateSession = null; faceSession = null; nsfwSession = null; receipts.clear() }
    }
  }
  private val context get() = requireNotNull(appContext.reactContext)
  /**
   * The getter runs mkdirs on each access, so the folder exists before save writes into it.
   */
  private val directory get() = File(context.cacheDir, "image-privacy").apply { mkdirs() }
  private fun localFile(uri: String): File {
    val parsed = Uri.parse(uri)
    require(parsed.scheme == "file") { "Only local images are supported" }
    // canonicalFile resolves dot segments and symlinks, which lets verify compare the parent
    // against the canonical cache folder.
    return File(requireNotNull(parsed.path)).canonicalFile
  }
  private fun decode(uri: String): Bitmap {
    val file = localFile(uri)
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    // The bounds-only pass reads dimensions without allocating pixels; a failed header read leaves
    // outWidth at -1, which this range check also rejects.
    require(bounds.outWidth in 1..1600 && bounds.outHeight in 1..1600) { "Image must be normalized first" }
    // The bitmap must be mutable because pixelate draws into it through a Canvas.
    val options = BitmapFactory.Options().apply { inMutable = true; inPreferredConfig = Bitmap.Config.ARGB_8888 }
    return BitmapFactory.decodeFile(file.path, options) ?: throw IllegalArgumentException("Cannot decode image")
  }
  private fun process(uri: String): Map<String, Any> {
    val bitmap = decode(uri)
    try {
      require(detectNudity(bitmap) < NSFW_BLOCK_THRESHOLD) { "تعذر نشر الصورة لأنها تبدو محتوية على عري واضح. اختر صورة أخرى." }
      // The unredacted copy is saved first because pixelate later alters this same bitmap.
      val original = save(bitmap, 0, 0, quality = 90)
      val faces = detectFaces(bitmap)
      val platesRaw = detectPlates(bitmap)
      val plates = platesRaw.filter { PlateGeometry.plausible(it, bitmap.width, bitmap.height) }
      // If any candidate fails the plausibility check, or the kept set needs review, no plate is
      // pixelated; faces are still redacted and the caller gets the flag and raw candidate count
      // instead.
      val manualReview = platesRaw.size != plates.size || PlateGeometry.needsManualReview(plates, bitmap.width, bitmap.height)
      val redactedPlates = if (manualReview) emptyList() else plates
      faces.forEach { pixelate(bitmap, it.padded(0.2f, bitmap.width, bitmap.height)) }
      redactedPlates.forEach { pixelate(bitmap, it.padded(0.15f, bitmap.width, bitmap.height)) }
      // The saved map's uri is the redacted file; originalUri points at the copy saved before
      // pixelation.
      return save(bitmap, faces.size, redactedPlates.size) + mapOf(
        "originalUri" to requireNotNull(original["uri"]),
        "plateReviewRequired" to manualReview,
        "plateCandidates" to platesRaw.size
      )
    } finally { bitmap.recycle() }
  }
  /**
   * The asset is read fully, its SHA-256 must equal the pinned digest before a session is built
   * with two intra-op threads, and the session is cached in the field; SessionOptions are closed
   * once createSession returns.
   */
  private fun plateModel(): OrtSession = plateSession ?: run {
    val bytes = context.assets.open("privacy/license_plate.onnx").use { it.readBytes() }
    require(bytes.sha() == "6d4978a7b6d25514d5e24811b82bfb511d166bdd8ca3b03aa63c1623d4d039c7") { "Plate model integrity check failed" }
    OrtSession.SessionOptions().use { options -> options.setIntraOpNumThreads(2); environment.createSession(bytes, options) }
  }.also { plateSession = it }
  private fun faceModel(): OrtSession = faceSession ?: run {
    val bytes = context.assets.open("privacy/face_detection.onnx").use { it.readBytes() }
    require(bytes.sha() == "8f2383e4dd3cfbb4553ea8718107fc0423210dc964f9f4280604804ed2552fa4") { "Face model integrity check failed" }
    OrtSession.SessionOptions().use { options -> options.setIntraOpNumThreads(2); environment.createSession(bytes, options) }
  }.also { faceSession = it }
  private fun nsfwModel(): OrtSession = nsfwSession ?: run {
    val bytes = context.assets.open("privacy/open_nsfw.onnx").use { it.readBytes() }
    require(bytes.sha() == "864bb37bf8863564b87eb330ab8c785a79a773f4e7c43cb96db52ed8611305fa") { "Nudity model integrity check failed" }
    OrtSession.SessionOptions().use { options -> options.setIntraOpNumThreads(2); environment.createSession(bytes, options) }
  }.also { nsfwSession = it }
  // Scales the image to 256x256 and feeds the centred 224x224 crop to the model.
  private fun detectNudity(bitmap: Bitmap): Float { val scaled = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888); val pixels = IntArray(NSFW_INPUT_SIZE * NSFW_INPUT_SIZE); try { Canvas(scaled).drawBitmap(bitmap, null, Rect(0, 0, 256, 256), Paint(Paint.FILTER_BITMAP_FLAG)); scaled.getPixels(pixels, 0, NSFW_INPUT_SIZE, 16, 16, NSFW_INPUT_SIZE, NSFW_INPUT_SIZE) } finally { scaled.recycle() }; return OnnxTensor.createTensor(environment, NsfwPreprocessor.toNhwcBgr(pixels), longArrayOf(1, 224, 224, 3)).use { tensor -> nsfwModel().let { session -> session.run(mapOf(session.inputNames.first() to tensor)) }.use { result -> @Suppress("UNCHECKED_CAST") val probabilities = result[0].value as Array<FloatArray>; require(probabilities.size == 1 && probabilities[0].size == 2) { "Unexpected nudity model output" }; probabilities[0][1] } } }
  /**
   * Plates are searched in a single full-image window, and overlapping boxes are merged by nms.
   */
  private fun detectPlates(bitmap: Bitmap) = PlateGeometry.nms(inferWindow(bitmap, Rect(0, 0, bitmap.width, bitmap.height)))
  private fun inferWindow(bitmap: Bitmap, window: Rect): List<Box> {
    // Letterboxes the window into 320 by 240 keeping aspect ratio; a 1200 by 1600 window gives
    // scale 0.15, a 180 by 240 image and left padding 70.
    val scale = minOf(320f / window.width(), 240f / window.height())
    val width = (window.width() * scale).roundToInt().coerceAtLeast(1); val height = (window.height() * scale).roundToInt().coerceAtLeast(1)
    val left = (320 - width) / 2; val top = (240 - height) / 2
    val scaled = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888); val pixels = IntArray(320 * 240)
    try {
      Canvas(scaled).apply { drawColor(Color.BLACK); drawBitmap(bitmap, window, Rect(left, top, left + width, top + height), Paint(Paint.FILTER_BITMAP_FLAG)) }
      scaled.getPixels(pixels, 0, 320, 0, 0, 320, 240)
    } finally { scaled.recycle() }
    // Holds three planes of 76800 raw 0 to 255 values each, taken from the low byte upward.
    val data = FloatBuffer.allocate(320 * 240 * 3)
    // Planar channels in blue, green, red order.
    repeat(3) { channel -> pixels.forEach { pixel -> data.put(((pixel ushr (channel * 8)) and 255).toFloat()) } }
    // Writing leaves the position at the end, so it is reset for createTensor to read from zero.
    data.rewind()
    OnnxTensor.createTensor(environment, data, longArrayOf(1, 3, 240, 320)).use { tensor ->
      plateModel().run(mapOf("input" to tensor)).use { result ->
        @Suppress("UNCHECKED_CAST") val locations = result.get("loc").get().value as Array<FloatArray>
        @Suppress("UNCHECKED_CAST") val confidence = result.get("conf").get().value as Array<FloatArray>
        @Suppress("UNCHECKED_CAST") val iou = result.get("iou").get().value as Array<FloatArray>
        // Scale, padding and window origin let decode map model coordinates back to bitmap pixels.
        return PlateGeometry.decode(locations, confidence, iou, scale, left.toFloat(), top.toFloat(), window.left, window.top)
      }
    }
  }
  private fun detectFaces(bitmap: Bitmap): List<Box> {
    val windows = mutableListOf(Rect(0, 0, bitmap.width, bitmap.height))
    // Images whose longer side exceeds 800 also get four corner windows at 60 percent size; a 1600
    // by 1200 image adds 960 by 720 windows at lefts 0 and 640 and tops 0 and 480.
    if (maxOf(bitmap.width, bitmap.height) > 800) {
      val width = ceil(bitmap.width * 0.6).toInt(); val height = ceil(bitmap.height * 0.6).toInt()
      listOf(0, bitmap.height - height).forEach { top -> listOf(0, bitmap.width - width).forEach { left -> windows += Rect(left, top, left + width, top + height) } }
    }
    // Boxes from overlapping windows are merged by a second nms pass over all windows.
    return windows.flatMap { inferFaces(bitmap, it) }.let(PlateGeometry::nms)
  }
  private fun inferFaces(bitmap: Bitmap, window: Rect): List<Box> {
    // Same letterbox into a 640 square; a 960 by 720 window gives scale 0.667, a 640 by 480 image
    // and top padding 80.
    val scale = minOf(640f / window.width(), 640f / window.height())
    val width = (window.width() * scale).roundToInt().coerceAtLeast(1); val height = (window.height() * scale).roundToInt().coerceAtLeast(1)
    val left = (640 - width) / 2; val top = (640 - height) / 2
    val scaled = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888); val pixels = IntArray(640 * 640)
    try {
      Canvas(scaled).apply { drawColor(Color.BLACK); drawBitmap(bitmap, window, Rect(left, top, left + width, top + height), Paint(Paint.FILTER_BITMAP_FLAG)) }
      scaled.getPixels(pixels, 0, 640, 0, 0, 640, 640)
    } finally { scaled.recycle() }
    val data = FloatBuffer.allocate(640 * 640 * 3)
    // Planar channels in blue, green, red order.
    repeat(3) { channel -> pixels.forEach { pixel -> data.put(((pixel ushr (channel * 8)) and 255).toFloat()) } }
    data.rewind()
    OnnxTensor.createTensor(environment, data, longArrayOf(1, 3, 640, 640)).use { tensor ->
      faceModel().run(mapOf("input" to tensor)).use { result ->
        val output = mutableListOf<Box>()
        // The model outputs three grids at strides 8, 16 and 32; only batch entry zero is decoded.
        intArrayOf(8, 16, 32).forEach { stride ->
          @Suppress("UNCHECKED_CAST") val cls = result.get("cls_${stride}").get().value as Array<Array<FloatArray>>
          @Suppress("UNCHECKED_CAST") val obj = result.get("obj_${stride}").get().value as Array<Array<FloatArray>>
          @Suppress("UNCHECKED_CAST") val bbox = result.get("bbox_${stride}").get().value as Array<Array<FloatArray>>
          output += FaceGeometry.decode(cls[0], obj[0], bbox[0], stride, scale, left.toFloat(), top.toFloat(), window.left, window.top)
        }
        return PlateGeometry.nms(output)
      }
    }
  }
  private fun pixelate(bitmap: Bitmap, rawBox: Box) {
    // Coordinates are rounded outward so partial pixels are covered; a box from 10.4 to 20.2 gives
    // left 10 and width 11.
    val box = rawBox.padded(0f, bitmap.width, bitmap.height)
    val left = floor(box.left).toInt(); val top = floor(box.top).toInt()
    val width = ceil(box.right).toInt() - left; val height = ceil(box.bottom).toInt() - top
    if (width <= 0 || height <= 0) return
    val region = Bitmap.createBitmap(bitmap, left, top, width, height)
    // Shrinking to at most 6 by 6 with filtering and drawing back unfiltered turns a 60 by 30
    // region into blocks of 10 by 5 pixels.
    val small = Bitmap.createScaledBitmap(region, minOf(6, width), minOf(6, height), true)
    // The identity checks in the finally block exist because these bitmap factories can return
    // their input instead of a new bitmap.
    try { Canvas(bitmap).drawBitmap(small, null, Rect(left, top, left + width, top + height), Paint().apply { isFilterBitmap = false }) }
    finally { if (small != region && small != bitmap) small.recycle(); if (region != bitmap) region.recycle() }
  }
  private fun save(bitmap: Bitmap, faces: Int, plates: Int, quality: Int = 65): Map<String, Any> {
    val file = File(directory, "${UUID.randomUUID()}.webp")
    try {
      // A false compress result throws, the catch deletes the partial file, and a receipt is
      // stored only after a full write, hashed from the bytes read back.
      file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.WEBP, quality, it)) }
      val uri = Uri.fromFile(file).toString(); receipts[uri] = file.readBytes().sha()
      return mapOf("uri" to uri, "width" to bitmap.width, "height" to bitmap.height, "faces" to faces, "plates" to plates)
    } catch (error: Throwable) { file.delete(); throw error }
  }
  private fun verify(uri: String): Boolean {
    val receipt = receipts[uri] ?: return false
    // Needs a receipt, a regular file directly inside the cache folder and a matching hash; any
    // exception counts as unverified.
    return try { val file = localFile(uri); file.parentFile == directory.canonicalFile && file.isFile && file.readBytes().sha() == receipt } catch (_: Exception) { false }
  }
  /**
   * Lowercase hex with two digits per byte, 64 characters, the same form as the pinned model
   * digests.
   */
  private fun ByteArray.sha() = MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }
  companion object {
    private const val NSFW_INPUT_SIZE = 224
    /**
     * Scores of 0.45 and above block the image in process.
     */
    private const val NSFW_BLOCK_THRESHOLD = 0.45f
  }
}
