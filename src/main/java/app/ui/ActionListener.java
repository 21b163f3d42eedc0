/*
 * Callback invoked with a layout and a view once that view is ready for use.
 */
package app.ui;

import android.view.View;

import com.mivevex.androix.shared.EnvironmentLabelLayout;

public interface ActionListener {
  void onViewReady(EnvironmentLabelLayout layout, View v);
}
