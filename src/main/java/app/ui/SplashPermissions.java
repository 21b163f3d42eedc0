package app.ui;

import android.Manifest;

import com.mivevex.androix.view.SplashActivity;

public final class SplashPermissions {

  public static final String[] STORAGE_PERMISSIONS = new String[] {
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  public static void continueToApp(SplashActivity activity) {
    activity.startApp();
  }

  /**
   * Request code 2 continues to the app whatever lk.a_2.a returns; other request codes are
   * ignored.
   */
  public static void onRequestPermissionsResult(SplashActivity activity, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case 2: {
        if (lk.a_2.a(grantResults)) {
          activity.startApp();
        } else {
          activity.startApp();
        }
        break;
      }
    }
  }

}
