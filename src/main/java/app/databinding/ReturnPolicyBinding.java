/*
 * Looks up the return_policy layout's web view, loading view, offline message and close button
 * once from the root, giving the dialog typed fields for them. inflate or bind creates the
 * instance, and both run through the constructor.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mivevex.androix.R;

/**
 * View binding of R.layout.return_policy: its root and the views the return policy dialog uses.
 */
public final class ReturnPolicyBinding {
  public final View rootView;
  public final WebView webView;
  public final View loadingView;
  public final View offlineMessage;
  public final View closeButton;

  public ReturnPolicyBinding(View rootView) {
    this.rootView = rootView;
    // webView is typed WebView, so the view under web_view must be one, or this assignment throws
    // a ClassCastException.
    webView = rootView.findViewById(R.id.web_view);
    loadingView = rootView.findViewById(R.id.loading_view);
    offlineMessage = rootView.findViewById(R.id.offline_message);
    closeButton = rootView.findViewById(R.id.close_button);
  }

  public View getRoot() {
    return rootView;
  }

  public static ReturnPolicyBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.return_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ReturnPolicyBinding bind(View rootView) {
    return new ReturnPolicyBinding(rootView);
  }
}
