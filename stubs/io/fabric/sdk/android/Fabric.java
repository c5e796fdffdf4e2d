/*
 * Stand-in for the Fabric crash-reporting and analytics SDK, which no registry here serves. It
 * only takes the kits that SplashActivity hands it, and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

  public static void with(Context context, Kit... kits) {
  }
}
