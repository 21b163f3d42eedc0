/*
 * Holds the cvv layout's web view together with the loading, offline, retry and close views, all
 * looked up once when the binding is built. Callers get an instance from inflate for a new tree,
 * or from bind for a tree already inflated.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mivevex.androix.R;

/**
 * View binding of R.layout.cvv: its root and the views the CVV dialog uses.
 */
public final class CvvBinding {
  public final View rootView;
  public final WebView webView;
  public final View loadingView;
  public final View offlineMessage;
  public final View retryButton;
  public final View closeButton;

  /**
   * findViewById returns null for an id the layout lacks, and that null stays in the field for the
   * life of the binding.
   */
  public CvvBinding(View rootView) {
    this.rootView = rootView;
    webView = rootView.findViewById(R.id.web_view);
    loadingView = rootView.findViewById(R.id.loading_view);
    offlineMessage = rootView.findViewById(R.id.offline_message);
    retryButton = rootView.findViewById(R.id.retry_button);
    closeButton = rootView.findViewById(R.id.close_button);
  }

  public View getRoot() {
    return rootView;
  }

  public static CvvBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.cvv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static CvvBinding bind(View rootView) {
    return new CvvBinding(rootView);
  }
}
