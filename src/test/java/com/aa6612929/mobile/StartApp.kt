/*
 * Runs the app once and prints each result instead of asserting. Robolectric launches
 * MainActivity, then each path in the images property goes through processAsync, verifyAsync and
 * redactAsync on the middle half of the image. When processAsync gives no map, its input URI goes
 * on to the next two calls, so they still run and report. A back press and host teardown follow,
 * with the module names printed before and after.
 */
package com.aa6612929.mobile

import android.net.Uri
import com.facebook.react.ReactHost
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start example, run only by `mvn -q test -Dtest=StartApp -Dimages=a.png,b.png`: Robolectric
 * launches MainActivity, then, playing the JavaScript caller, this runs ImagePrivacy on each image.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as MainApplication).reactHost
    println("Started ${activity.javaClass.simpleName} in ${activity.application.javaClass.simpleName}; modules: ${host.modules.keys}")
    // An unset property becomes an empty string and blank entries are dropped, so with no images
    // no function is called.
    System.getProperty("images").orEmpty().split(',').filter { it.isNotBlank() }.forEach { path ->
      println("== $path")
      val input = Uri.fromFile(File(path).absoluteFile).toString()
      val uri = (call(host, "processAsync", input) as? Map<*, *>)?.get("uri") ?: input
      call(host, "verifyAsync", uri)
      call(host, "redactAsync", uri, listOf(mapOf("x" to 0.25, "y" to 0.25, "width" to 0.5, "height" to 0.5)))
    }
    activity.onBackPressed()
    println("Back pressed: activity finishing = ${activity.isFinishing}")
    host.destroy()
    println("Host destroyed; modules: ${host.modules.keys}")
  }

  private fun call(host: ReactHost, function: String, vararg arguments: Any?): Any? =
    try {
      host.callFunction("ImagePrivacy", function, *arguments).also { println("$function: $it") }
    } catch (error: Exception) {
      println("$function failed: ${error.javaClass.simpleName}: ${error.message}")
      null
    }
}
