/*
 * Presents the login screen (username, password and an optional two-factor code) and forwards user
 * input to a LoginPresenter, which calls back through the LoginView methods to toggle loading,
 * enable the button, show errors and fade the two-factor field in or out. onCreateView binds the
 * views and listeners. The presenter may be set before or after the views exist, so both
 * setPresenter and onStart push the current password text to it. onStart attaches and onStop
 * detaches the fragment as the presenter's view. The fragment also plays looping background music
 * with a fade-in while holding transient audio focus; isMusicPlaying and musicPlayer track it
 * until stopMusic or onDestroyView releases the player and the focus.
 */
package app.signup;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.util.BCLog;

import app.auth.LoginPresenter;
import app.auth.LoginView;
import app.error.AppError;
import app.messages.ForgotPasswordDialog;
import app.ui.BaseScreen;

import android.animation.AnimatorListenerAdapter;

import util.StringUtils;

import app.activity.ToolbarActivity;

/**
 * Fragment for displaying and managing the mobile login experience
 */
public class LoginFragment extends BaseScreen implements LoginView {
  public Button loginButton;
  public EditText usernameField;
  public EditText passwordField;
  public EditText twoFactorField;
  public View signupButton;
  public View forgotPasswordButton;
  public Toolbar toolbar;
  public ProgressBar progressBar;
  public ToggleButton passwordRevealToggle;
  /**
   * Animator for the current two-factor fade. It is kept so a new setTwoFactorVisible call can
   * cancel a fade that is still running, and it is cleared when a fade ends or the screen stops.
   */
  public ViewPropertyAnimator twoFactorAnimator;

  public LoginPresenter presenter;
  /**
   * True only between a successful start in startMusic and the next stopMusic or onDestroyView.
   * stopMusic checks it before touching musicPlayer, and the fade-in loop checks it on each step.
   */
  public boolean isMusicPlaying = false;
  /**
   * Volume applied to both channels, raised by the fade-in loop in startMusic in steps of 0.1. It
   * is never reset, so a later startMusic begins at the value reached earlier rather than at zero.
   */
  public float musicVolume = 0.0f;
  public MediaPlayer musicPlayer = null;

  /**
   * Every kind of focus loss, whether permanent, transient or duck-able, stops the music without
   * the end sound. Focus gains are ignored.
   */
  public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
    @Override
    public void onAudioFocusChange(int focusChange) {
      switch (focusChange) {
      case AudioManager.AUDIOFOCUS_LOSS:
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        stopMusic(false);
        break;
      }
    }
  };

  /**
   * Runs when the one-shot end sound from stopMusic finishes. It detaches itself, releases that
   * player and gives up the audio focus that stopMusic kept while the sound played.
   */
  public MediaPlayer.OnCompletionListener musicCompletionListener = new MediaPlayer.OnCompletionListener() {
    @Override
    public void onCompletion(MediaPlayer mp) {
      mp.setOnCompletionListener(null);
      mp.release();
      ((AudioManager)FanApp.getInstance().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
    }
  };

  @Override
  public void setPresenter(LoginPresenter presenter) {
    this.presenter = presenter;
    // passwordField is non-null only once onCreateView has bound the views, so a presenter set
    // earlier gets the text later from onStart instead.
    if (passwordField != null) {
      // Simulate onTextChanged if the password field was already filled out prior to presenter
      // being set
      presenter.onPasswordChanged(passwordField.getText().toString());
    }
  }

  // Set the button to enable/disabled.
  @Override
  public void setLoginEnabled(boolean enabled) {
    if (loginButton != null) {
      loginButton.setEnabled(enabled);
    }
  }

  /**
   * Does nothing for false. For true, it shows a dialog whose positive button routes to the
   * presenter's sign-up flow and whose negative button clears the username, refocuses it and
   * refreshes the keyboard.
   */
  @Override
  public void showNotAFanError(boolean show) {
    if (!show) {
      return;
    }

    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
    builder.setMessage(R.string.login_error_notafan);
    builder.setPositiveButton(R.string.sign_up, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Reads the field at click time, since the presenter can be replaced or still be null when
        // the button is pressed.
        LoginPresenter presenter = LoginFragment.this.presenter;
        if (presenter == null) {
          return;
        }
        presenter.onNotAFanSignUp();
      }
    });
    builder.setNegativeButton(R.string.dialog_string_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        usernameField.setText(null);
        usernameField.requestFocus();
        dialog.dismiss();
        updateKeyboard(LoginFragment.this);
      }
    });

    builder.show();
  }

  /**
   * Wires only the login and sign-up buttons; the forgot-password button is wired separately in
   * onCreateView.
   */
  public final void bindClickListeners(View root) {
    // Keep these view ids alphabetized
    root.findViewById(R.id.login_button).setOnClickListener(this::onLoginClicked);
    root.findViewById(R.id.signup_button).setOnClickListener(this::onSignupClicked);
  }

  /**
   * Must run before any other method uses the view fields, which stay null until then;
   * setPresenter, setLoginEnabled and setLoading allow for that.
   */
  public final void bindViews(View root) {
    toolbar = root.findViewById(R.id.toolbar);
    usernameField = root.findViewById(R.id.username);
    passwordField = root.findViewById(R.id.password);
    twoFactorField = root.findViewById(R.id.login_2fa);
    loginButton = root.findViewById(R.id.login_button);
    progressBar = root.findViewById(R.id.progress);
    forgotPasswordButton = root.findViewById(R.id.login_forgot_password);
    signupButton = root.findViewById(R.id.signup_button);
    passwordRevealToggle = root.findViewById(R.id.password_reveal);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.login_fragment, container, false);

    bindViews(root);
    bindClickListeners(root);
    forgotPasswordButton.setOnClickListener(this::onForgotPasswordClicked);

    // Needs the fragment arguments to be set. A non-empty "username" prefills the field and moves
    // focus straight to the password.
    String username = getArguments().getString("username");
    if (!StringUtils.isEmpty(username)) {
      usernameField.setText(username);
      passwordField.requestFocus();
    } else {
      usernameField.requestFocus();
    }

    // Starts with the password masked; the reveal toggle's listener switches it afterwards.
    setPasswordVisible(false);
    // Losing focus on the username hands the typed name to the presenter through
    // onUsernameFocusLost.
    usernameField.setOnFocusChangeListener(this::onUsernameFocusChanged);
    passwordRevealToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setPasswordVisible(isChecked);
      }
    });

    // Every edit goes through onPasswordChanged, which drops it while there is no presenter;
    // setPresenter and onStart send the full text later to make up for dropped edits.
    passwordField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        onPasswordChanged(s);
      }

      @Override
      public void afterTextChanged(Editable s) {}
    });

    return root;
  }

  /**
   * Releases the audio focus and the music player along with the views. Setting isMusicPlaying to
   * false makes a later stopMusic return early instead of touching the released player.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();

    ((AudioManager)FanApp.getInstance().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
    audioFocusListener = null;
    musicCompletionListener = null;
    isMusicPlaying = false;
    if (musicPlayer != null) {
      // isPlaying, stop and release throw IllegalStateException in player states that do not allow
      // them; the exception is logged and teardown goes on.
      try {
        if (musicPlayer.isPlaying()) {
          musicPlayer.stop();
        }
        musicPlayer.release();
      } catch (IllegalStateException e) {
        BCLog.rootLog.warn(e, "Invalid state of elevator music player when stopping/releasing in LoginFragment.onDestroyView");
      }
    }
  }

  /**
   * The title parameter ends up as the dialog message. Login failures map to a two-factor or an
   * unrecognized-credentials message, and an AppError shows the offline text with no dialog title.
   * Server validation errors and ValidationError both map to unrecognized credentials, and
   * anything else, including unlisted LoginException reasons, keeps the caller's text.
   */
  @Override
  public void showError(String title, Throwable t) {
    int titleId = R.string.login_error_title;
    if (t instanceof Login.LoginException) {
      switch (((Login.LoginException)t).getReason()) {
      case BadAuthCode:
      case MissingAuthCode:
        title = x1Text(R.string.login_error_2fa_no_match);
        break;
      case BadUsername:
      case BadPassword:
        title = x1Text(R.string.login_error_unrecognized);
        break;
      }
    } else if (t instanceof AppError) {
      // Offline: show the message without a title
      titleId = -1;
      title = x1Text(R.string.util_label_offline_alert);
    } else if (t instanceof GsonErrorResponseException) {
      GsonErrorResponseException errorException = (GsonErrorResponseException)t;
      // Only a response carrying at least one validation error counts as bad credentials; a null
      // response, a null list or an empty list keeps the caller's text.
      if (errorException.getErrorResponse() != null &&
          errorException.getErrorResponse().getValidationErrors() != null &&
          !errorException.getErrorResponse().getValidationErrors().isEmpty()) {
        title = x1Text(R.string.login_error_unrecognized);
      }
    } else if (t instanceof ValidationError) {
        title = x1Text(R.string.login_error_unrecognized);
    }

    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
    // -1 is the marker set only for AppError, so that dialog gets a message without a title.
    if (titleId != -1) {
      builder.setTitle(titleId);
    }
    builder.setMessage(title);
    builder.setNeutralButton(R.string.dialog_string_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        updateKeyboard(LoginFragment.this);
      }
    });
    builder.show();
  }

  /**
   * Resolves a string resource through the fragment's own getString.
   */
  private String x1Text(int resId) {
    return getString(resId);
  }

  /**
   * Showing a hidden field first sets its alpha to 0 and makes it visible, so the fade starts from
   * transparent; when the fade-in ends, it focuses the field and shows the keyboard. Hiding sets
   * the field GONE only after the fade-out ends, so it keeps its space during the fade.
   */
  @Override
  public void setTwoFactorVisible(boolean v) {
    if (twoFactorAnimator != null) {
      twoFactorAnimator.cancel();
      twoFactorAnimator = null;
    }
    if (v) {
      if (twoFactorField.getVisibility() != View.VISIBLE) {
        twoFactorField.setAlpha(0.0f);
        twoFactorField.setVisibility(View.VISIBLE);
      }
      twoFactorAnimator = twoFactorField.animate().alpha(1.0f).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          twoFactorAnimator = null;
          twoFactorField.requestFocus();
          showKeyboard(twoFactorField);
        }
      });
    } else {
      twoFactorAnimator = twoFactorField.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          twoFactorField.setVisibility(View.GONE);
          twoFactorAnimator = null;
        }
      });
    }
    // Starts the pending fade at once rather than waiting for the next frame.
    twoFactorAnimator.start();
  }

  private void onLoginClicked(View view) {
    submitLogin();
  }

  /**
   * Sends the three field texts as they stand, including the two-factor text even while that field
   * is hidden, and does nothing until a presenter is set.
   */
  public void submitLogin() {
    final LoginPresenter presenter = this.presenter;
    if (presenter == null) {
      return;
    }
    presenter.login(
      usernameField.getText().toString(),
      passwordField.getText().toString(),
      twoFactorField.getText().toString());
  }

  /**
   * @param sequence Updated password sequence
   */
  public void onPasswordChanged(CharSequence sequence) {
    // Copying the field to a local keeps the null check and the call on the same presenter object.
    final LoginPresenter presenter = this.presenter;
    if (presenter == null) {
      return;
    }
    presenter.onPasswordChanged(sequence.toString());
  }

  private void onSignupClicked(View view) {
    onSignupRequested();
  }

  public void onSignupRequested() {
    final LoginPresenter presenter = this.presenter;
    if (presenter == null) {
      return;
    }
    presenter.onSignUpRequested();
  }

  private void onForgotPasswordClicked(View view) {
    onUsernameFocusLost(false); // hands the current username to the presenter

    // The dismiss callback refills the username field from presenter.getUsername(), so the field
    // shows whatever username the presenter holds when the dialog closes.
    new ForgotPasswordDialog(
        view.getContext(),
        presenter,
        this::onForgotPasswordDialogDismissed);
  }

  private void onForgotPasswordDialogDismissed(DialogInterface dialog) {
    usernameField.setText(presenter.getUsername());
  }

  private void onUsernameFocusChanged(View view, boolean  hasFocus) {
    onUsernameFocusLost(hasFocus);
  }

  /**
   * Takes the new focus state and acts only when focus is gone; onForgotPasswordClicked passes
   * false to force the hand-off.
   */
  public void onUsernameFocusLost(boolean hasFocus) {
    if (!hasFocus && presenter != null) {
      presenter.onUsernameEntered(usernameField.getText().toString());
    }
  }

  public void setPasswordVisible(boolean visible) {
    // Keep track of current selection range because setting input type then transformation
    // method (or vice versa) both cause the selection to reset to the beginning of the field
    int selectionStart = passwordField.getSelectionStart();
    int selectionEnd = passwordField.getSelectionEnd();
    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | (visible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
    // A password input type can switch the field to a monospace face. Resetting it to the default
    // keeps masked and revealed text in the same face.
    passwordField.setTypeface(Typeface.DEFAULT);
    // A null transformation shows the raw text, while PasswordTransformationMethod masks it.
    passwordField.setTransformationMethod(visible ? null : new PasswordTransformationMethod());
    passwordField.setSelection(selectionStart, selectionEnd);
  }

  /**
   * Returns false with no effect when nothing is playing. Otherwise it stops and releases the
   * looping music. It returns true only when playEndSound is set, and false after giving up focus.
   */
  @Override
  public boolean stopMusic(boolean playEndSound) {
    if (!isMusicPlaying) {
      return false;
    }
    isMusicPlaying = false;
    musicPlayer.stop();
    musicPlayer.release();
    // With the end sound playing, audio focus is kept until the completion listener abandons it.
    // True is returned even if the sound could not be created.
    if (playEndSound) {
      // Replaces the released music player, so musicPlayer afterwards refers to the end sound, or
      // is null if it could not be created.
      musicPlayer = MediaPlayer.create(getContext(), R.raw.elevator_ding);
      if (musicPlayer != null) {
        musicPlayer.setOnCompletionListener(musicCompletionListener);
        musicPlayer.start();
      } else {
        ((AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
      }
      return true;
    } else {
      ((AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
      return false;
    }
  }

  // Don't play music if a track is playing
  @Override
  public void startMusic() {
    if (PlayerController.getInstance().isPlaying()) {
      return;
    }

    // Without this check, a second call would overwrite musicPlayer while the first player keeps
    // running, and would request focus again.
    if (isMusicPlaying) {
      return;
    }
    ((AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE))
      .requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    // MediaPlayer.create returns null when creation fails; focus is then handed back at once and
    // isMusicPlaying stays false.
    musicPlayer = MediaPlayer.create(getContext(), R.raw.elevator_music);
    if (musicPlayer != null) {
      musicPlayer.setLooping(true);
      // Begins at the current musicVolume, which is 0 on the first start.
      musicPlayer.setVolume(musicVolume, musicVolume);
      musicPlayer.start();
      isMusicPlaying = true;
    } else {
      ((AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
    }

    // Fade-in: every 20 ms on the main thread the volume rises by 0.1 until it reaches 1.0, about
    // ten steps or 200 ms from zero. The loop ends early once isMusicPlaying goes false, which
    // includes the case where the player could not be created.
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!isMusicPlaying) {
          return;
        }
        if (musicVolume < 1.0f) {
          musicVolume += 0.1f;
          musicPlayer.setVolume(musicVolume, musicVolume);
          handler.postDelayed(this, 20);
        }
      }
    }, 20);
  }

  @Override
  public void onResume() {
    super.onResume();

    // getView is null before onCreateView and after the view is destroyed. The cast needs the host
    // activity to be a ToolbarActivity.
    if (getView() != null) {
      ((ToolbarActivity)getActivity()).setToolbar(toolbar);
    }

    updateKeyboard(this);
  }

  /**
   * While loading, every input and the reveal toggle are disabled and the progress bar replaces
   * the login button; false reverses each change. Before the views are bound, the first call
   * throws and the exception is swallowed, so the call has no effect.
   */
  @Override
  public void setLoading(boolean v) {
    try {
      if (v) {
        usernameField.setEnabled(false);
        passwordField.setEnabled(false);
        twoFactorField.setEnabled(false);
        passwordRevealToggle.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.GONE);
      } else {
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        twoFactorField.setEnabled(true);
        passwordRevealToggle.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);
      }
    } catch (NullPointerException e) {
      // Views may not be bound yet; ignore.
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Attaching and then re-sending the password text means the presenter sees the current field
    // contents each time the screen starts.
    if (presenter != null) {
      presenter.attachView(this);
      presenter.onPasswordChanged(passwordField.getText().toString());
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Detaching mirrors onStart, so the presenter drives this view only between onStart and
    // onStop; onScreenStopped runs last.
    if (presenter != null) {
      presenter.detachView(this);
    }
    twoFactorAnimator = null;
    onScreenStopped();
  }
}
