// Stand-in for React Native's ReactActivityDelegate: loading the main component starts the
// application's ReactHost, which creates the modules. No JavaScript runs here.
package com.facebook.react;

import android.os.Bundle;

public class ReactActivityDelegate {
  private final ReactActivity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    if (mMainComponentName != null) {
      ((ReactApplication) mActivity.getApplication()).getReactHost().start();
    }
  }
}
