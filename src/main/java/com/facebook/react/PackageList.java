// The app's React Native autolinking list, as React Native generates it into an app's build.
package com.facebook.react;

import android.app.Application;
import expo.modules.ExpoModulesPackage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A plain class holding the app's package list, with one method that builds that list.
 */
public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    // A new ArrayList is built on every call, so a caller may add packages without touching
    // another caller's list.
    return new ArrayList<>(Arrays.<ReactPackage>asList(new ExpoModulesPackage()));
  }
}
