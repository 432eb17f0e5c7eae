/*
 * Robolectric tests that launch MainActivity, take the ReactHost its MainApplication holds, and
 * call the ImagePrivacy module's async functions by name, as the JavaScript side would. JUnit
 * makes a new AppTest for every test, so the field initialisers give each test its own activity,
 * host and module. Images are striped PNGs written under filesDir or the image-privacy cache
 * folder, whose listing shows what the module saved. recordedOutput plants a receipt by
 * reflection, so verifyAsync and redactAsync can be tested on an output that processAsync never
 * wrote.
 */
package com.aa6612929.mobile

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.imageprivacy.ImagePrivacyModule
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * setup() runs the activity through create, start and resume, and create is where the host gets
   * started, so the module is callable once this returns.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val host = (activity.application as MainApplication).reactHost
  private val folder = File(activity.cacheDir, "image-privacy")

  /**
   * Runs the module's function on the calling thread, so a refusal arrives as the thrown exception
   * itself, which assertThrows can catch.
   */
  private fun call(function: String, vararg arguments: Any?) = host.callFunction("ImagePrivacy", function, *arguments)

  /** Four-pixel black and white stripes, written as PNG; returns its file URI. */
  private fun image(file: File, width: Int, height: Int): String {
    // The stripe index is column / 4. With width 64, columns 0 to 3 are black and 4 to 7 are
    // white, and column 35 is black while 36 is white: the pairs the pixelation test compares.
    val pixels = IntArray(width * height) { if (it % width / 4 % 2 == 0) Color.BLACK else Color.WHITE }
    file.parentFile!!.mkdirs()
    file.outputStream().use { Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file).toString()
  }

  /**
   * An output with its receipt, as save() records one: without the models, which are not shipped,
   * processAsync records none here.
   */
  private fun recordedOutput(): String {
    val uri = image(File(folder, "recorded.png"), 64, 32)
    // Reads the module's private receipts field by reflection, so renaming that field or changing
    // its type breaks every test that calls this.
    @Suppress("UNCHECKED_CAST")
    val receipts = ImagePrivacyModule::class.java.getDeclaredField("receipts").apply { isAccessible = true }
      .get(host.modules.getValue("ImagePrivacy")) as MutableMap<String, String>
    // Keys are URI strings and values are the lowercase hex SHA-256 of the file's bytes. %02x
    // gives two digits even for a negative byte, so -1 becomes ff, not ffffffff.
    receipts[uri] = MessageDigest.getInstance("SHA-256").digest(File(Uri.parse(uri).path!!).readBytes()).joinToString("") { "%02x".format(it) }
    return uri
  }

  private fun rectangle(x: Double, y: Double, width: Double, height: Double) = mapOf("x" to x, "y" to y, "width" to width, "height" to height)

  @Test
  fun `start creates the application, its release level and the module on the app's context`() {
    val application = activity.application
    assertTrue(application is MainApplication)
    // releaseLevel is lateinit, so this read throws unless MainApplication set it while the
    // activity was being built.
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    // assertSame requires the application object itself, not merely an equal context.
    assertSame(application, host.modules.getValue("ImagePrivacy").appContext.reactContext)
    // A configuration change goes through the application to Expo's dispatcher.
    application.onConfigurationChanged(Configuration(application.resources.configuration))
  }

  @Test
  fun `back press on SDK 35 finishes the root activity`() {
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun `processAsync refuses what it cannot take and stops at the missing nudity model`() {
    assertEquals("Only local images are supported", assertThrows(IllegalArgumentException::class.java) { call("processAsync", "content://media/1") }.message)
    // A well-formed 2000 by 100 PNG gets the same message as a text file, so an oversized image
    // counts as not normalized.
    val tooLarge = image(File(activity.filesDir, "wide.png"), 2000, 100)
    assertEquals("Image must be normalized first", assertThrows(IllegalArgumentException::class.java) { call("processAsync", tooLarge) }.message)
    val text = File(activity.filesDir, "note.txt").apply { writeText("not an image") }
    assertEquals("Image must be normalized first", assertThrows(IllegalArgumentException::class.java) { call("processAsync", Uri.fromFile(text).toString()) }.message)
    // The models are not shipped: a valid image decodes, then stops at the nudity model, having saved nothing.
    val photo = image(File(activity.filesDir, "photo.png"), 800, 600)
    assertEquals("privacy/open_nsfw.onnx", assertThrows(FileNotFoundException::class.java) { call("processAsync", photo) }.message)
    // list() is null while the folder does not exist, and ?: 0 counts that as empty.
    assertEquals(0, folder.list()?.size ?: 0)
  }

  @Test
  fun `verifyAsync is true only for an unchanged file that the module recorded`() {
    // The right folder and intact bytes are not enough: with no receipt the answer is false.
    assertEquals(false, call("verifyAsync", image(File(folder, "unrecorded.png"), 8, 8)))
    assertEquals(false, call("verifyAsync", "content://media/1"))
    val output = recordedOutput()
    assertEquals(true, call("verifyAsync", output))
    // One appended zero byte changes the SHA-256, so the stored receipt no longer matches.
    File(Uri.parse(output).path!!).appendBytes(byteArrayOf(0))
    assertEquals(false, call("verifyAsync", output))
  }

  @Test
  fun `redactAsync refuses an unrecorded image and rectangles outside its rules, saving nothing`() {
    val unrecorded = image(File(activity.filesDir, "photo.png"), 64, 32)
    val refusal = assertThrows(IllegalArgumentException::class.java) { call("redactAsync", unrecorded, listOf(rectangle(0.0, 0.0, 0.5, 0.5))) }
    assertEquals("Image is not a verified privacy output", refusal.message)
    val output = recordedOutput()
    // Refused in turn: no rectangles, 51 of them, a second one ending at 0.6 + 0.5 = 1.1 past the
    // right edge, zero width, a NaN y, and one without a height.
    listOf(
      emptyList(),
      List(51) { rectangle(0.0, 0.0, 0.1, 0.1) },
      listOf(rectangle(0.0, 0.0, 0.5, 0.5), rectangle(0.6, 0.0, 0.5, 0.5)),
      listOf(rectangle(0.0, 0.0, 0.0, 0.5)),
      listOf(rectangle(0.0, Double.NaN, 0.5, 0.5)),
      listOf(mapOf("x" to 0.0, "y" to 0.0, "width" to 0.5)),
    ).forEach { rectangles -> assertThrows(IllegalArgumentException::class.java) { call("redactAsync", output, rectangles) } }
    assertEquals(listOf("recorded.png"), folder.list()!!.toList())
  }

  @Test
  fun `redactAsync pixelates the rectangles of a recorded output and records the new output`() {
    val result = call("redactAsync", recordedOutput(), listOf(rectangle(0.0, 0.0, 0.5, 1.0))) as Map<*, *>
    assertEquals(listOf(64, 32, 0, 0), listOf("width", "height", "faces", "plates").map(result::get))
    // The new URI verifies, so redactAsync recorded a receipt for its own output.
    assertEquals(true, call("verifyAsync", result["uri"]))
    val redacted = BitmapFactory.decodeFile(Uri.parse(result["uri"] as String).path)
    // Inside the rectangle the stripes are merged into blocks; outside they stay.
    assertTrue(abs(Color.red(redacted.getPixel(3, 16)) - Color.red(redacted.getPixel(4, 16))) < 40)
    assertTrue(abs(Color.red(redacted.getPixel(35, 16)) - Color.red(redacted.getPixel(36, 16))) > 100)
  }

  @Test
  fun `destroying the host forgets the receipts, so earlier outputs no longer verify`() {
    val module = host.modules.getValue("ImagePrivacy")
    val output = recordedOutput()
    host.destroy()
    // Goes through the module's definition because destroy cleared the host's, so callFunction
    // would fail. The rebuilt verifyAsync still reads this module's receipts.
    assertEquals(false, module.definition().asyncFunctions.getValue("verifyAsync")(listOf(output)))
  }
}
