// Stand-in for the old support library's FragmentActivity, which Glide 3 names in with() and in
// instanceof checks; the app's activities are androidx ones, so none is ever this class.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
