// Stand-in for Expo's ApplicationLifecycleDispatcher: Expo hands these events to the lifecycle
// listeners of the app's packages, and the app's Expo modules register none.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit

  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
