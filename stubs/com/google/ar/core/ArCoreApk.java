// Stand-in for the AR services (com.google.ar.core), a device service that is not served: a camera
// that tracks what a caller puts before it (see Session).
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.function.Consumer;

public class ArCoreApk {
  public enum Availability {
    SUPPORTED_NOT_INSTALLED,
    SUPPORTED_INSTALLED;

    /** This stand-in is a device that can run the AR services, installed or not. */
    public boolean isSupported() {
      return true;
    }
  }

  public enum InstallStatus {
    INSTALLED,
    INSTALL_REQUESTED
  }

  private static final ArCoreApk INSTANCE = new ArCoreApk();

  public static ArCoreApk getInstance() {
    return INSTANCE;
  }

  public void checkAvailabilityAsync(Context context, Consumer<Availability> callback) {
    callback.accept(installed(context) ? Availability.SUPPORTED_INSTALLED : Availability.SUPPORTED_NOT_INSTALLED);
  }

  public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
    if (installed(activity)) return InstallStatus.INSTALLED;
    if (userRequestedInstall) return InstallStatus.INSTALL_REQUESTED;
    throw new IllegalStateException("The AR services are not installed.");
  }

  /** Installed when the package manager knows the AR services package. */
  static boolean installed(Context context) {
    try {
      context.getPackageManager().getPackageInfo("com.google.ar.core", 0);
      return true;
    } catch (PackageManager.NameNotFoundException missing) {
      return false;
    }
  }
}
