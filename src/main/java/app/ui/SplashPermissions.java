package app.ui;

import android.Manifest;

import com.mivevex.androix.view.SplashActivity;
import android.content.pm.PackageManager;
import java.util.Arrays;

public final class SplashPermissions {

  public static final String[] STORAGE_PERMISSIONS = new String[] {
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  public static void continueToApp(SplashActivity activity) {
    activity.loadAndLaunch();
  }

  /**
   * Request code 2 continues to the app whether or not every permission was granted; other request codes are
   * ignored.
   */
  public static void onRequestPermissionsResult(SplashActivity activity, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case 2: {
        if (grantResults.length > 0 && Arrays.stream(grantResults).allMatch(r -> r == PackageManager.PERMISSION_GRANTED)) {
          activity.loadAndLaunch();
        } else {
          activity.loadAndLaunch();
        }
        break;
      }
    }
  }

}
