// Stand-in for Expo's SplashScreenManager: no splash screen is drawn here.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) = Unit
}
