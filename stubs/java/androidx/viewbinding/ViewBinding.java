// Stand-in for androidx viewbinding (not served by the registry): the members the cropper uses.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
