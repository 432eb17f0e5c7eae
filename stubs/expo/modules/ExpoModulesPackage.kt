// Stand-in for Expo's ExpoModulesPackage: creates the modules that the app's generated
// ExpoModulesPackageList names, each with an AppContext on the app's context.
package expo.modules

import android.content.Context
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: Context) =
    ExpoModulesPackageList.getModulesList().map { it.getDeclaredConstructor().newInstance().apply { appContext = AppContext(reactContext) } }
}
