// The app's Expo module list, as Expo's autolinking generates it into an app's build.
package expo.modules;

import expo.modules.kotlin.modules.Module;
import java.util.Arrays;
import java.util.List;

public class ExpoModulesPackageList {
  public static List<Class<? extends Module>> getModulesList() {
    // Arrays.asList gives a fixed-size list, so adding or removing a module class throws.
    return Arrays.<Class<? extends Module>>asList(expo.modules.imageprivacy.ImagePrivacyModule.class);
  }
}
