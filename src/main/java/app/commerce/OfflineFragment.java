package app.commerce;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.androix.R;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.shared.platform.Platform;

import app.ui.BaseScreen;

/**
 * Shown in place of a purchase step that failed for lack of a connection. The reload prompt leaves
 * the failed step once the connection is back, or repeats the offline alert.
 */
public class OfflineFragment extends BaseScreen {
  private boolean secondaryVisible = true;
  private View downloadsPrompt;

  /**
   * Shows or hides the secondary action, the prompt to play downloaded music instead. Can be set
   * before the view exists.
   */
  public void setSecondaryVisible(boolean visible) {
    secondaryVisible = visible;
    if (downloadsPrompt != null) {
      downloadsPrompt.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.offline_message_holder, container, false);
    downloadsPrompt = view.findViewById(R.id.offline_message_downloads_prompt);
    // OfflineMessageView hides the prompt for logged-out users; only hiding is added here.
    if (!secondaryVisible) {
      downloadsPrompt.setVisibility(View.GONE);
    }
    view.findViewById(R.id.offline_message_reload_prompt).setOnClickListener(this::onReloadClick);
    return view;
  }

  private void onReloadClick(View view) {
    if (Platform.getNetwork().isOnline()) {
      requireActivity().onBackPressed();
    } else {
      OfflineMessageView.showOfflineDialog();
    }
  }
}
