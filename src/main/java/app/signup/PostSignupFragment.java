/*
 * Shows a confirmation screen after signup, with a message built from the "email" argument, and
 * passes the "Got it" tap to the LoginPresenter given through setPresenter. onCreateView binds the
 * toolbar and the message view and wires the button. onResume hands the toolbar to the host
 * activity.
 */
package app.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;

import app.activity.ToolbarActivity;

import app.auth.LoginPresenter;
import app.auth.PostSignupView;
import app.ui.BaseScreen;

/**
 * Displayed after a user signs up, showing a message with the email they signed up with.
 */
public class PostSignupFragment extends BaseScreen implements PostSignupView {

  public Toolbar toolbar;
  public TextView messageView;
  public LoginPresenter presenter;

  @Override
  public void setPresenter(LoginPresenter presenter) {
    this.presenter = presenter;
  }

  public final void bindClickListeners(View rootView) {
    rootView.findViewById(R.id.got_it_button).setOnClickListener(this::onGotItClicked);
  }

  public final void bindViews(View rootView) {
    toolbar = rootView.findViewById(R.id.toolbar);
    messageView = rootView.findViewById(R.id.message);
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.post_signup_fragment, container, false);

    bindViews(root);
    bindClickListeners(root);

    // Needs the fragment arguments to be set. The email is formatted into the post_signup_message
    // string and the result is parsed as HTML, so the message can carry markup.
    String email = getArguments().getString("email");
    messageView.setText(Utils.fromHtml(getString(R.string.post_signup_message, email)));

    return root;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onResume() {
    super.onResume();

    // getView is null before onCreateView and after the view is destroyed. The cast needs the host
    // activity to be a ToolbarActivity.
    if (getView() != null) {
      ((ToolbarActivity)getActivity()).setToolbar(toolbar);
    }
  }

  private void onGotItClicked(View view) {
    confirmGotIt();
  }

  /**
   * Hands the confirmation to the presenter set through setPresenter.
   */
  public void confirmGotIt() {
    presenter.onPostSignupConfirmed();
  }

}
