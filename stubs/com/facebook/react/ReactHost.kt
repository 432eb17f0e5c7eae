// Stand-in for React Native's ReactHost: no JavaScript engine runs here. Starting it creates the
// modules of its packages and keeps their async functions by module and function name, as the
// JavaScript bridge would; callFunction plays the JavaScript caller.
package com.facebook.react

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  /** The started modules by name. */
  val modules = mutableMapOf<String, Module>()
  private val definitions = mutableMapOf<String, ModuleDefinitionData>()

  /**
   * Runs synchronously and returns nothing, unlike React Native, whose start() returns a task. A
   * repeat call changes nothing while modules remain.
   */
  fun start() {
    if (modules.isNotEmpty()) return
    packages.flatMap { it.createNativeModules(context) }.forEach { module ->
      val definition = module.definition()
      modules[definition.name] = module
      definitions[definition.name] = definition
    }
  }

  /** Runs a module's async function with the caller's arguments: returns its result or throws its exception. */
  fun callFunction(module: String, function: String, vararg arguments: Any?): Any? {
    val body = requireNotNull(definitions[module]?.asyncFunctions?.get(function)) { "No function $module.$function" }
    return body(arguments.toList())
  }

  /** Tears the host down: each module's OnDestroy runs. */
  fun destroy() {
    definitions.values.forEach { it.onDestroy() }
    definitions.clear()
    modules.clear()
  }
}
