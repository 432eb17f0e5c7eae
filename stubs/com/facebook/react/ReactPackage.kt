// Stand-in for React Native's ReactPackage: a package hands the host its native modules.
package com.facebook.react

import android.content.Context
import expo.modules.kotlin.modules.Module

interface ReactPackage {
  fun createNativeModules(reactContext: Context): List<Module>
}
