// Stand-in for React Native's ReactNativeApplicationEntryPoint: there are no native libraries to load here.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) = Unit
}
