package com.mivevex.androix.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.ui.BaseActivity;
import app.ui.BaseScreen;

import com.mivevex.shared.util.BCLog;

import com.mivevex.androix.R;

/**
 * Wraps a fragment in a dummy activity!
 * <p/>
 * Details: This base activity will launch a wrapped fragment, whose class name is given under the
 * wrapped fragment class intent key. The wrapped fragment gets the rest of the intent arguments, and is
 * attached to a basic container (via the hard-coded containerId).
 */
public class WrapperActivity extends BaseActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BCLog.uiLog.debug("WrappedActivity.onCreate", this, "with savedInstanceState", savedInstanceState);

        // The fixed container id is what the fragment transaction below targets.
        View mainView = new FrameLayout(getApplicationContext());
        mainView.setId(R.id.container);
        mainView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mainView);

        // A non-null state means the activity is being recreated. Launching only on first creation
        // keeps a single wrapped fragment in the container.
        if (savedInstanceState != null) {
            return;
        }

        launchWrappedFragment();
    }

    /**
     * Requires an intent with the fully qualified class name under the wrapped-fragment key. The
     * class needs a public no-argument constructor. Any failure throws and ends the activity.
     */
    public final void launchWrappedFragment() {
        Intent intent = getIntent();
        if (intent == null) {
            throw new AssertionError("WrapperActivity must have an intent");
        }
        String fragmentClassName = intent.getStringExtra("com.mivevex.widget.bcactivity.wrapped_fragment_class");
        if (fragmentClassName == null) {
            throw new AssertionError("intent has no fragment class name under key com.mivevex.widget.bcactivity.wrapped_fragment_class");
        }

        Class<?> fragmentClass;
        try {
            fragmentClass = Class.forName(fragmentClassName);
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException("fragment class not found: " + fragmentClassName, e);
        }

        BaseScreen fragment;
        try {
            // there's probably a way to leverage the supertype of the fragment class for proper casting and genericization of args
            @SuppressWarnings("unchecked")  Class<? extends BaseScreen> cast = (Class<? extends BaseScreen>) fragmentClass;
            fragment = cast.getConstructor().newInstance();
        }
        catch (Exception e) {
            throw new RuntimeException("fragment class could not be constructed: " + fragmentClassName, e);
        }

        BCLog.uiLog.debug("WrapperActivity.doWrapFragment with fragment class", fragmentClass.getName(), "and instance", fragment);
        // The fragment receives every intent extra, including the class-name entry.
        fragment.setArguments(intent.getExtras());

        // The same key string is reused as the fragment tag.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.container,
                fragment,
                "com.mivevex.widget.bcactivity.wrapped_fragment_class").commit();
    }
}
