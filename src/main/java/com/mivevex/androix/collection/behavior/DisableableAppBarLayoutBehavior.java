/*
 * Lets a caller turn off the app bar's reaction to nested scrolling by clearing the public enabled
 * flag.
 */
package com.mivevex.androix.collection.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

public class DisableableAppBarLayoutBehavior extends AppBarLayout.Behavior {

    public boolean enabled = true;

    public DisableableAppBarLayoutBehavior() {}
    public DisableableAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, @NonNull View directTargetChild,
                                       @NonNull View target, int nestedScrollAxes, int type) {
        // Returning false refuses the nested scroll, so no later callbacks for it reach this
        // behavior. Super is always asked with TYPE_TOUCH whatever the real type is, so a
        // non-touch scroll is accepted on the same terms as a touch.
        return enabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, ViewCompat.TYPE_TOUCH);
    }

}
