// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the application sets the release
// level here, and the activity's delegate reads whether Fabric is on.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  lateinit var releaseLevel: ReleaseLevel
  val fabricEnabled = true
}
