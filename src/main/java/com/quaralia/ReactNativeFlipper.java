/*
 * Initializes nothing, because initializeFlipper has an empty body, so calling it has no effect.
 */
package com.quaralia;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }
}
