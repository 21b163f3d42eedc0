package app.fan.profile;

import android.os.Bundle;

import androidx.annotation.LayoutRes;

import com.mivevex.androix.R;

import app.ui.tabs.ServiceProvider;

/**
 * {@link com.google.android.material.tabs.TabLayout} page.
 */
public class FanSubtab extends ServiceProvider {

    /**
     * Create a subtab.
     * @param title Localized label.
     * @param clazz Fragment type to be loaded when shown.
     * @param args Arguments to pass to the fragment.
     */
    public FanSubtab(CharSequence title, Class<?> clazz, Bundle args) {
        super(title, clazz, args);
    }

    @Override
    public @LayoutRes
    int getLayoutResId() {
        // Every subtab is built from this one layout, which the follow tabs also use for other
        // fans' profiles.
        return R.layout.fan_container_subtab;
    }
}
