/*
 * Builds a developer admin screen. onCreateView inflates the layout, fills each row with its
 * current value, and attaches the click listener fields declared above it. Those values come from
 * the API, dev settings, the impersonation manager, shared preferences and the caches. Most
 * listeners change one setting and then update their row through setAdminValue or the view
 * utilities, so rootView and adminDialogs must be set in onCreateView before any listener or
 * helper runs. The impersonation radio group shares state with its helpers and with the two
 * callback classes: impersonationRadioId holds the last accepted radio so a cancelled dialog can
 * restore it. radioSuppressed keeps those programmatic checks from re-entering the change
 * listener. Server changes only update the server and webapp rows and ask for an app restart.
 */
package app.admin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.util.ViewUtils;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.shared.network.API;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.textfield.TextInputEditText;

import addtoplaylist.PublicPlaylistsOnboardingDialog;
import app.api.collection.BandCache;
import app.cache.CollectionCache;
import app.collection.DownloadsOnboardingPrefs;
import app.events.EventBus;
import app.impersonation.ImpersonationManager;
import app.playlist.PlaylistController;
import app.playlist.PlaylistGenerator;
import app.playlist.PlaylistSyncController;
import services.AppServices;
import app.talrevia.QueueOnboardingDialog;
import app.ui.BaseScreen;
import whatsnew.WhatsNewPopup;

public class AdminFragment extends BaseScreen {
  public static final BCLog LOG = BCLog.uiLog;

  // App references.
  public View rootView;

  // Utilities.
  public FanApp fanApp;
  /**
   * Assigned from AppServices.getViewUtils() in onCreateView and used by setAdminValue to set text
   * and visibility on rows.
   */
  public ViewUtils adminDialogs;

  // Click listeners.

  public View.OnClickListener clientIdListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Shares the client id as plain text through a share intent, with the quoted label as its
      // subject.
      Intent sendIntent = AppServices.getViewUtils().createShareIntent(API.getClientId(), "Tunebox App Client ID");
      getActivity().startActivity(sendIntent);
    }
  };

  public View.OnClickListener resetFollowListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      AppServices.getFollowPrefs().resetFollowPrompt();
      Toast.makeText(v.getContext(), "First time band follow flag re-set to true.", Toast.LENGTH_LONG).show();
    }
  };

  public View.OnClickListener loggingListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Toggles only between VERBOSE and WARN: any level other than VERBOSE, such as WARN or INFO,
      // switches to VERBOSE, and the row label is updated to match.
      if (BCLog.getGlobalLevel() == BCLog.LogLevel.VERBOSE) {
        BCLog.setGlobalLevel(BCLog.LogLevel.WARN);
        AppServices.getViewUtils().setText2(getView(), R.id.admin_value_logging,
            v.getContext().getString(R.string.admin_label_logging_note_off));
      } else {
        BCLog.setGlobalLevel(BCLog.LogLevel.VERBOSE);
        AppServices.getViewUtils().setText2(getView(), R.id.admin_value_logging,
            v.getContext().getString(R.string.admin_label_logging_note_auto));
      }
    }
  };

  public View.OnClickListener serverListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Maps the current environment to an item index so the current server is pre-checked:
      // STAGING gives 1, DEV gives 2, and PROD or any other value keeps 0, matching the order of
      // the Prod, Staging, Dev items below.
      int serverIndex = 0;
      switch (API.getEnvironment()) {
        case DEV:
          serverIndex = 2;
          break;
        case STAGING:
          serverIndex = 1;
          break;
      }
      new AlertDialog.Builder(v.getContext())
          .setTitle(R.string.admin_prompt_server)
          .setSingleChoiceItems(new String[]{"Prod", "Staging", "Dev"}, serverIndex,
              new DialogInterface.OnClickListener() {
                @Override
                @SuppressLint("InflateParams")
                public void onClick(DialogInterface dialog, int which) {
                  // which is the index of the tapped item in the server list.
                  if (which == 1) { // Staging
                    String currentWebapp = API.getStagingWebapp();
                    // Linear search for the current staging webapp; index stays -1 when it is null
                    // or not in the list, which leaves no item pre-checked in the picker.
                    int index = -1;
                    for (int i = 0; i < API.stagingWebapps.length && currentWebapp != null; i++) {
                      if (currentWebapp.equals(API.stagingWebapps[i])) {
                        index = i;
                        break;
                      }
                    }

                    // Create AlertDialog to authenticate with username and password
                    final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    // The credential dialog is created before the webapp picker so the picker's
                    // handlers can show it; the chosen webapp is passed to it as the tag on
                    // root_container.
                    builder.setTitle(R.string.staging_server_auth_title);
                    LayoutInflater inflater = LayoutInflater.from(builder.getContext());
                    final View authView = inflater.inflate(R.layout.http_auth_dialog_view, null, false);
                    builder.setView(authView);
                    final AlertDialog authDialog = builder.create();
                    authDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_string_ok),
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            TextInputEditText username = authView.findViewById(R.id.username);
                            TextInputEditText password = authView.findViewById(R.id.password);
                            String usernameText = null;
                            String passwordText = null;
                            if (username != null) {
                              usernameText = username.getText().toString();
                            }
                            if (password != null) {
                              passwordText = password.getText().toString();
                            }
                            // Credentials are saved and the restart prompt shown only when both
                            // fields are non-empty; otherwise the dialog just closes and the
                            // staging settings are left unchanged.
                            if (!TextUtils.isEmpty(usernameText) && !TextUtils.isEmpty(passwordText)) {
                              // authView is this dialog's content, so this finds the same
                              // root_container the picker tagged; a null tag here means the
                              // default webapp was chosen.
                              String webapp = (String) authDialog.findViewById(R.id.root_container).getTag();
                              API.setStagingCredentials(usernameText, passwordText, webapp);
                              refreshServerInfo(true);
                            }
                            dialog.dismiss();
                          }
                        });

                    // Prompt to select Webapp
                    new AlertDialog.Builder(v.getContext())
                        .setTitle(R.string.admin_prompt_webapp)
                        .setSingleChoiceItems(API.stagingWebapps, index, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            // Records the chosen webapp before showing the credential dialog, so
                            // the OK handler can read it back from the tag.
                            authView.findViewById(R.id.root_container).setTag(API.stagingWebapps[which]);
                            authDialog.show();
                            dialog.dismiss();
                          }
                        })
                        .setNegativeButton(R.string.default_webapp, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            authView.findViewById(R.id.root_container).setTag(null);
                            authDialog.show();
                            dialog.dismiss();
                          }
                        })
                        .show();
                  } else if (which == 2) { // Dev
                    ViewUtils viewUtils = AppServices.getViewUtils();
                    // The input dialog is prefilled with the current dev subdomain; submitted text
                    // is stored as given and the server rows are refreshed with a restart prompt.
                    viewUtils.showInputDialogWithText(v.getContext(),
                        R.string.dev_server_subdomain_title, API.getDevSubdomain(), new ViewUtils.InputListener() {
                          @Override
                          public void onSubmit(String text) {
                            API.setDevSubdomain(text);
                            refreshServerInfo(true);
                          }

                          @Override
                          public void onCancel() {
                            // Nothing to do. (Leave existing subdomain as is.)
                          }
                        });
                  } else { // (which == 0) Prod
                    // Prod uses the same index search against prodWebapps, but a choice takes
                    // effect at once with no credential step.
                    String currentWebapp = API.getProdWebapp();
                    int index = -1;
                    for (int i = 0; i < API.prodWebapps.length && currentWebapp != null; i++) {
                      if (currentWebapp.equals(API.prodWebapps[i])) {
                        index = i;
                        break;
                      }
                    }
                    new AlertDialog.Builder(v.getContext())
                        .setTitle(R.string.admin_prompt_webapp)
                        .setSingleChoiceItems(API.prodWebapps, index, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int index) {
                            API.setProdWebapp(API.prodWebapps[index]);
                            dialog.dismiss();
                            refreshServerInfo(true);
                          }
                        })
                        .setNegativeButton(R.string.default_webapp, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            // null selects the default webapp, so refreshServerInfo hides the
                            // webapp row.
                            API.setProdWebapp(null);
                            dialog.dismiss();
                            refreshServerInfo(true);
                          }
                        })
                        .show();
                  }
                  // Closes the server list whichever branch ran; the follow-up dialogs opened
                  // above are separate dialogs and stay on screen.
                  dialog.dismiss();
                }
              })
          .show();
    }
  };

  public View.OnClickListener httpDelayListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The input is prefilled with the current delay as text, for example 0 becomes "0".
      AppServices.getViewUtils().showInputDialogWithText(
          getActivity(), R.string.admin_prompt_httpdelay, "" + AppServices.getDevSettings().getHttpDelay(),
          new ViewUtils.InputListener() {
            @Override
            public void onCancel() {}

            @Override
            public void onSubmit(String delayText) {
              // Long.parseLong throws for input such as "abc" or "1.5"; the catch leaves both the
              // setting and the row unchanged. Input "250" is stored and shown as "250", and "0"
              // is shown as "0" here, though a zero delay is hidden when the screen opens.
              try {
                AppServices.getDevSettings().setHttpDelay(Long.parseLong(delayText));
                setAdminValue(R.id.admin_value_httpdelay, delayText);
              } catch (Exception x) {}
            }
          });
    }
  };

  public View.OnClickListener impersonateListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      AppServices.getViewUtils().showInputDialogWithText(
          getActivity(), R.string.admin_prompt_impersonation, ImpersonationManager.getInstance().getImpersonationId(),
          new ViewUtils.InputListener() {
            @Override
            public void onCancel() {}

            @Override
            public void onSubmit(final String impersonationId) {
              AppServices.getViewUtils().showConfirmDialogById(
                  getActivity(), R.string.admin_prompt_confirm_impersonation,
                  new ViewUtils.ConfirmListener() {
                    @Override
                    public void onCancel() {}

                    @Override
                    public void onConfirm() {
                      // The id is applied through the object setImpersonation returns, and the
                      // session is refreshed only when a user is logged in.
                      ImpersonationManager.getInstance().setImpersonation(impersonationId).apply();

                      // Refresh session
                      if (AppServices.getSession().isLoggedIn()) {
                        AppServices.getSession().refresh();
                      }
                    }
                  });
            }
          }
      );
    }
  };

  public View.OnClickListener maxDepthResetListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      AppServices.getViewUtils().showConfirmDialogById(
          getActivity(), R.string.admin_prompt_reset_max_nav_depth,
          new ViewUtils.ConfirmListener() {
            @Override
            public void onCancel() {}

            @Override
            public void onConfirm() {
              // The row is set straight to "0" rather than re-read from dev settings.
              AppServices.getDevSettings().resetNavDepth();
              setAdminValue(R.id.admin_value_max_depth, "0");
            }
          });
    }
  };

  public static void resetDownloadsOnboarding(View v) {
    DownloadsOnboardingPrefs.resetOnboarding();
  }
  /**
   * These lambda listeners forward to the static reset helpers above, which can also be called
   * without a fragment instance.
   */
  public View.OnClickListener downloadsOnboardingListener = v -> resetDownloadsOnboarding(v);

  public static void resetQueueOnboarding(View v) {
    QueueOnboardingDialog.clearQueueOnboardingShown();
  }
  public View.OnClickListener queueOnboardingListener = v -> resetQueueOnboarding(v);

  public static void resetPublicPlaylistsOnboarding(View v) {
    PublicPlaylistsOnboardingDialog.clearShown();
  }
  public View.OnClickListener publicPlaylistsOnboardingListener = v -> resetPublicPlaylistsOnboarding(v);

  private void clearWhatsNew(View v) {
    WhatsNewPopup.reset();
    // The reset only takes effect on the next start, which the toast tells the user.
    Toast.makeText(getContext(), "Restart the app to see the 'whats new' pop-up", Toast.LENGTH_SHORT).show();
  }

  public View.OnClickListener cacheIndicatorsListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // Toggle pattern shared by the checkbox rows: read the setting, store its negation, then
      // mirror it into the checkbox. The same listener is attached to both the row and the
      // checkbox, so a tap on the checkbox, which flips itself, is also set to the stored value.
      // instanceof is false for a missing view, so that case is skipped.
      boolean newIndicatorsState = !AppServices.getDevSettings().isTrackCacheIndicators();
      AppServices.getDevSettings().setTrackCacheIndicators(newIndicatorsState);

      // Update the checkbox view.
      View checkbox = rootView.findViewById(R.id.admin_value_cache_indicators);
      if (checkbox instanceof CheckBox) {
        ((CheckBox) checkbox).setChecked(newIndicatorsState);
      }
    }
  };

  public View.OnClickListener podcastControlsListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // Same toggle-and-mirror pattern as the cache indicators listener.
      boolean newControlsState = !AppServices.getDevSettings().isShowPodcastPlayerControls();
      AppServices.getDevSettings().setShowPodcastPlayerControls(newControlsState);

      // Update the checkbox view.
      View checkbox = rootView.findViewById(R.id.admin_value_podcast_controls);
      if (checkbox instanceof CheckBox) {
        ((CheckBox) checkbox).setChecked(newControlsState);
      }
    }
  };

  public View.OnClickListener trackVisibilityListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // Same toggle-and-mirror pattern as the cache indicators listener.
      boolean newVisibilityState = !AppServices.getDevSettings().isShowTrackVisibility();
      AppServices.getDevSettings().setShowTrackVisibility(newVisibilityState);

      // Update the checkbox view.
      View checkbox = rootView.findViewById(R.id.admin_value_track_visibility);
      if (checkbox instanceof CheckBox) {
        ((CheckBox) checkbox).setChecked(newVisibilityState);
      }
    }
  };

  public View.OnClickListener searchScoreListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // The file name and key must match the read in onCreateView; a missing key counts as false,
      // so the first tap turns the score on.
      SharedPreferences prefs = fanApp.getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
      boolean newState = !prefs.getBoolean("show_search_result_score", false);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("show_search_result_score", newState);
      // apply() updates the in-memory preferences at once and writes to disk in the background.
      editor.apply();

      // Update the checkbox view.
      View checkbox = rootView.findViewById(R.id.admin_value_show_search_result_score);
      if (checkbox instanceof CheckBox) {
        ((CheckBox) checkbox).setChecked(newState);
      }
    }
  };

  public View.OnClickListener cacheStorageTestListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // A false result shows the failure dialog. On success the checkbox shows whatever
      // isStorageTestEnabled reports after the call, and the explanation dialog appears only when
      // that is true.
      boolean result = AudioCache.getInstance().startStorageTest();
      if (result) {
        boolean enabled = AudioCache.getInstance().isStorageTestEnabled();
        View checkbox = rootView.findViewById(R.id.admin_value_cache_storage_test);
        if (checkbox instanceof CheckBox) {
          ((CheckBox) checkbox).setChecked(enabled);
        }
        if (enabled) {
          new AlertDialog.Builder(v.getContext())
              .setTitle("Enabled")
              .setMessage("The app now has 400MB remaining free space and will trigger a low space warning once 200MB has been downloaded.")
              .setPositiveButton(R.string.dialog_string_ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              })
              .show();
        }
      } else {
        new AlertDialog.Builder(v.getContext())
            .setTitle("Failed")
            .setMessage("Unable to test cache storage, your device is already low on free space.")
            .setPositiveButton(R.string.dialog_string_ok, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            })
            .show();
      }
    }
  };

  public View.OnClickListener clearArtCacheListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      AppServices.getViewUtils().showConfirmDialogById(
          getActivity(), R.string.admin_prompt_clear_art,
          new ViewUtils.ConfirmListener() {
            @Override
            public void onCancel() {}

            @Override
            public void onConfirm() {
              // The Runnable passed here is run as the completion callback and shows the toast.
              AppServices.getImageCache().clearArtworkCache(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(getContext(), "Image cache cleared.", Toast.LENGTH_LONG).show();
                }
              });
            }
          });
    }
  };

  public View.OnClickListener versionInfoListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // The report is built once and used both for the text view and as the body of the email
      // share.
      final String report = Utils.getStatusReport(v.getContext());

      final Dialog sendDialog = new Dialog(getActivity());
      sendDialog.setContentView(R.layout.dialog_scrolling_text);
      sendDialog.setTitle("Status");
      (((TextView) sendDialog.findViewById(R.id.text_blob))).setText(report);
      Button email = (Button) sendDialog.findViewById(R.id.action_button);
      email.setText(v.getContext().getResources().getString(R.string.util_label_email));
      email.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          String username = AppServices.getUserInfo().getUsername();
          // A null or empty username is replaced by a placeholder in the share subject.
          if (username == null || username.isEmpty()) {
            username = "(not logged in)";
          }
          Intent sendIntent = AppServices.getViewUtils().createShareIntent(report, "Status report from " + username);
          getActivity().startActivity(sendIntent);
        }
      });

      sendDialog.show();
    }
  };

  public View.OnClickListener monkeyModeListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // Only switches the event bus into monkey mode; nothing on screen changes.
      EventBus.getInstance().enableMonkeyMode();
    }
  };

  public View.OnClickListener resetBannersListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // null clears the dismissed banner list, and the row then shows the reset text in place of
      // the list built in onCreateView.
      AppServices.getDevSettings().setDismissedBanners(null);
      AppServices.getViewUtils().setText2(getView(), R.id.admin_value_reset_banners, v.getContext().getString(R.string.admin_value_reset_banners));
    }
  };

  public View.OnClickListener resyncCollectionListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      AppServices.getViewUtils()
          .showConfirmDialogById(getActivity(), R.string.admin_prompt_resync_collection,
              new ViewUtils.ConfirmListener() {
                @Override public void onCancel() {}

                @Override public void onConfirm() {
                  // Clears the stored collection and the band and collection caches first, then
                  // restarts the full playlist sync, and finally finishes the host activity.
                  AppServices.getDataStore().clearCollection();
                  BandCache.getInstance().reset(null);
                  CollectionCache.getInstance().reset(null);
                  PlaylistSyncController.getInstance().restartFullSync(null);
                  getActivity().finish();
                }
              });
    }
  };

  public View.OnClickListener deleteOwnedStatsListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // Deletes play stats through the model controller, then confirms with a toast.
      ModelController.getInstance().deleteAllOwnedPlayStats();
      Toast.makeText(getActivity(), "Owned talrevia stats deleted.", Toast.LENGTH_LONG).show();
    }
  };

  public View.OnClickListener deleteUnownedStatsListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      ModelController.getInstance().deleteAllUnownedPlayStats();
      Toast.makeText(getActivity(), "Unowed talrevia stats deleted.", Toast.LENGTH_LONG).show();
    }
  };

  public View.OnClickListener signupListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      fanApp.openSignup();
    }
  };

  public View.OnClickListener crashListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      LOG.warn("Crash Me clicked");
      // Throws on purpose from the click handler; an uncaught exception on the main thread ends
      // the app.
      throw new UnsupportedOperationException("LOLWUT"); // throw exception and crash!
    }
  };

  // Click Listener Classes

  public static class PlaylistGenerateListener implements View.OnClickListener {
    /**
     * null means a random playlist, otherwise a playlist with exactly this many tracks. The class
     * is static and holds no fragment reference, so its toasts use the clicked view's context.
     */
    public final Integer trackCount;

    public PlaylistGenerateListener() { trackCount = null; }
    public PlaylistGenerateListener(int tCount) { trackCount = tCount; }

    @Override public void onClick(final View v) {
      // Generation and saving happen only with a logged-in session; otherwise only a toast is
      // shown.
      if (AppServices.getSession().isLoggedIn()) {
        final Playlist gen;
        if (trackCount == null) {
          gen = new PlaylistGenerator().createRandomPlaylist();
        } else {
          gen = new PlaylistGenerator().createPlaylist(trackCount);
        }

        // The save result is reported by toast in either callback, using the title of the
        // generated playlist.
        PlaylistController.getInstance().savePlaylist(gen, new PlaylistController.SaveCallback() {
          @Override public void onSaved(long playlistId) {
            Toast.makeText(v.getContext(), "New playlist named \"" + gen.getTitle() + "\" has been created!", Toast.LENGTH_LONG).show();
          }

          @Override public void onError(Throwable x) {
            Toast.makeText(v.getContext(), "Could not create playlist! Check app logs.", Toast.LENGTH_LONG).show();
          }
        });
      } else {
        Toast.makeText(v.getContext(), "You must be logged in to generate a playlist.", Toast.LENGTH_LONG).show();
      }
    }
  }

  // Impersonation Handler Classes

  public boolean radioSuppressed = false;
  /**
   * Id of the radio last accepted as the impersonation state, set only by
   * selectImpersonationRadio. It is passed as checkedId to the helpers so that a cancel re-checks
   * it. radioSuppressed is true only inside checkImpersonationRadio's own check call.
   */
  public int impersonationRadioId;

  public RadioGroup.OnCheckedChangeListener impersonationRadioListener = new RadioGroup.OnCheckedChangeListener() {
    @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
      // Programmatic checks made while suppressed return here, so restoring or selecting a radio
      // never reopens a dialog.
      if (radioSuppressed) {
        return;
      }
      // The "none" radio clears the impersonation, the custom radio asks for an id, and any other
      // radio applies the id stored in its tag.
      if (checkedId == R.id.admin_value_impersonation_radio_none) {
        // Confirm no impersonation
        clearImpersonation(group.getId(), impersonationRadioId);
      } else if (checkedId == R.id.admin_value_impersonation_radio_custom) {
        promptImpersonation(group.getId(), impersonationRadioId);
      } else {
        applyImpersonation(group.getId(), impersonationRadioId);
      }
    }
  };

  // Helpers

  public void promptImpersonation(int groupId, int checkedId) {
    // The input is prefilled with the current id. ImpersonationInputCallback keeps the group id
    // and the previous radio id, so a cancel or a blank entry can restore the previous radio.
    AppServices.getViewUtils().showInputDialogWithText(
        getActivity(), R.string.admin_prompt_impersonation, ImpersonationManager.getInstance().getImpersonationId(),
        new ImpersonationInputCallback(this, groupId, checkedId)
    );
  }

  public void clearImpersonation(final int groupId, final int checkedId) {
    // With no impersonation set there is nothing to clear, so no dialog opens, "none" stays
    // checked and impersonationRadioId is unchanged.
    if (TextUtils.isEmpty(ImpersonationManager.getInstance().getImpersonationId())) {
      return;
    }
    AppServices.getViewUtils().showConfirmDialogById(
        getActivity(), R.string.admin_prompt_confirm_impersonation,
        new ViewUtils.ConfirmListener() {
          @Override public void onCancel() {
            checkImpersonationRadio(groupId, checkedId, true);
          }

          @Override public void onConfirm() {
            ImpersonationManager.getInstance().setImpersonation(null).apply();
            // An empty id makes selectImpersonationRadio pick the "none" radio and record it as
            // the accepted state.
            selectImpersonationRadio(R.id.admin_value_impersonation_radio, "");

            // Refresh session
            if (AppServices.getSession().isLoggedIn()) {
              AppServices.getSession().refresh();
            }
          }
        });
  }

  public void applyImpersonation(int groupId, int checkedId) {
    final RadioGroup group = (RadioGroup) rootView.findViewById(groupId);
    // Preset radios carry their impersonation id as a String tag; the tag of the checked radio is
    // the id to apply.
    final String selectedTag = (String) group.findViewById(group.getCheckedRadioButtonId()).getTag();

    String impersonation = ImpersonationManager.getInstance().getImpersonationId();
    // Re-checking the radio for the id already in use opens no dialog; a null current id always
    // goes on to the confirm step.
    if (impersonation != null && impersonation.equals(selectedTag)) {
      return; // No change
    }

    AppServices.getViewUtils().showConfirmDialogById(
        getActivity(), R.string.admin_prompt_confirm_impersonation,
        new ViewUtils.ConfirmListener() {
          @Override public void onConfirm() {
            ImpersonationManager.getInstance().setImpersonation(selectedTag).apply();
            // Re-selecting records this radio in impersonationRadioId, so later cancels return to
            // it.
            selectImpersonationRadio(R.id.admin_value_impersonation_radio, selectedTag);

            // Refresh session
            if (AppServices.getSession().isLoggedIn()) {
              AppServices.getSession().refresh();
            }
          }

          @Override public void onCancel() {
            checkImpersonationRadio(groupId, checkedId, true);
          }
        });
  }

  public boolean selectImpersonationRadio(int currentlySelected, String impersonationId) {
    // Chooses the radio for an id: null, "" or blank text gives "none"; an id that equals a view's
    // tag in rootView gives that view; any other id, for example "42" with no matching tag, gives
    // the custom radio and makes the method return true.
    if (impersonationId == null || impersonationId.trim().isEmpty()) {
      impersonationRadioId = R.id.admin_value_impersonation_radio_none;
    } else {
      View radioView = rootView.findViewWithTag(impersonationId);
      if (radioView != null) {
        impersonationRadioId = radioView.getId();
      } else {
        impersonationRadioId = R.id.admin_value_impersonation_radio_custom;
      }
    }
    // The first argument is used as the radio group's view id; the check is suppressed so the
    // change listener does not react.
    checkImpersonationRadio(currentlySelected, impersonationRadioId, true);

    return impersonationRadioId == R.id.admin_value_impersonation_radio_custom;
  }

  public void setAdminValue(int viewId, String value) {
    // A null or empty value hides the row instead of showing blank text; for example, the null
    // webapp in the DEV environment hides the webapp row.
    if (value == null || value.isEmpty()) {
      adminDialogs.setVisibility(rootView, viewId, View.GONE);
    } else {
      adminDialogs.setText2(rootView, viewId, value);
      adminDialogs.setVisibility(rootView, viewId, View.VISIBLE);
    }
  }

  public void checkImpersonationRadio(int group, int checkedId, boolean suppress) {
    RadioGroup radioGroup = ((RadioGroup) rootView.findViewById(group));
    // RadioGroup.check calls the change listener synchronously, so setting the flag just for that
    // call is enough; the flag is cleared afterwards in both cases, and with suppress false the
    // listener runs normally.
    if (suppress) {
      // Suppress calling of the listener for this particular check.
      radioSuppressed = true;
    }
    radioGroup.check(checkedId);
    radioSuppressed = false;
  }

  public void refreshServerInfo(boolean showMessage) {
    String webapp = null;
    // Only PROD and STAGING have a webapp. Any other environment leaves it null, which hides the
    // webapp row, while the server row shows the site domain from dev settings.
    switch (API.getEnvironment()) {
      case PROD:
        webapp = API.getProdWebapp();
        break;
      case STAGING:
        webapp = API.getStagingWebapp();
        break;
    }
    setAdminValue(R.id.admin_value_server, AppServices.getDevSettings().getSiteDomain());
    setAdminValue(R.id.admin_value_webapp, webapp);

    // onCreateView passes false so opening the screen shows no prompt; the server dialog passes
    // true after each change.
    if (showMessage) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setTitle("Please restart").setMessage("Server changes require an app restart.")
          .setPositiveButton(R.string.dialog_string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
            }
          })
          .show();
    }
  }

  // System Callbacks

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Activity activity = super.getActivity();

    // Inflated with attachToRoot false because the fragment framework attaches the returned view.
    rootView = inflater.inflate(R.layout.admin_fragment, container, false);
    // fanApp and adminDialogs must be set before the helper calls below, which use them together
    // with rootView.
    fanApp = (FanApp) activity.getApplication();
    adminDialogs = AppServices.getViewUtils();

    // Clears the title and makes the layout's toolbar the action bar.
    getAppCompatActivity().setTitle("");
    getAppCompatActivity().setSupportActionBar((Toolbar) rootView.findViewById(R.id.toolbar));

    // Logging
    rootView.findViewById(R.id.admin_item_logging);
    // Uses the same two labels as loggingListener, so the row matches the level that was already
    // set.
    if (BCLog.getGlobalLevel() == BCLog.LogLevel.VERBOSE) {
      AppServices.getViewUtils().setText2(rootView, R.id.admin_value_logging, fanApp.getString(R.string.admin_label_logging_note_auto));
    } else {
      AppServices.getViewUtils().setText2(rootView, R.id.admin_value_logging, fanApp.getString(R.string.admin_label_logging_note_off));
    }
    adminDialogs.setClickListener(rootView, R.id.admin_item_logging, loggingListener);

    // false suppresses the restart prompt when the screen opens.
    refreshServerInfo(false);
    adminDialogs.setClickListener(rootView, R.id.admin_item_server, serverListener);

    // The client id row is hidden when the id is null or empty.
    setAdminValue(R.id.admin_value_client_id, API.getClientId());
    adminDialogs.setClickListener(rootView, R.id.admin_item_client_id, clientIdListener);

    // A delay of zero or below passes null and hides the row; a delay of 150 is shown as "150".
    setAdminValue(R.id.admin_value_httpdelay, (AppServices.getDevSettings().getHttpDelay() > 0) ? "" + AppServices.getDevSettings().getHttpDelay() : null);
    adminDialogs.setClickListener(rootView, R.id.admin_item_httpdelay, httpDelayListener);

    // The max depth is always shown, including "0".
    setAdminValue(R.id.admin_value_max_depth, "" + AppServices.getDevSettings().getMaxNavDepth());
    adminDialogs.setClickListener(rootView, R.id.admin_item_reset_max_depth, maxDepthResetListener);

    // Impersonation
    setAdminValue(R.id.admin_value_impersonation,
        selectImpersonationRadio(R.id.admin_value_impersonation_radio, ImpersonationManager.getInstance().getImpersonationId())
            ? ImpersonationManager.getInstance().getImpersonationId() : "");
    ((RadioGroup) rootView.findViewById(R.id.admin_value_impersonation_radio)).setOnCheckedChangeListener(impersonationRadioListener);
    // Above, the impersonation row shows the id only when selectImpersonationRadio chose the
    // custom radio; a preset or no impersonation passes "" and hides the row. The change listener
    // is attached only after that initial selection, which itself runs suppressed.
    adminDialogs.setClickListener(rootView, R.id.admin_item_impersonation, impersonateListener);

    // Onboarding dialogs
    adminDialogs.setClickListener(rootView, R.id.admin_item_reset_downloads_onboarding, downloadsOnboardingListener);
    adminDialogs.setClickListener(rootView, R.id.admin_item_reset_queue_onboarding, queueOnboardingListener);
    adminDialogs.setClickListener(rootView, R.id.admin_item_reset_public_playlists_onboarding, publicPlaylistsOnboardingListener);

    // DevSettings
    View checkBox = rootView.findViewById(R.id.admin_value_cache_indicators);
    // Initial checkbox states are read from the same settings the toggle listeners flip.
    if (checkBox instanceof CheckBox) {
      ((CheckBox) checkBox).setChecked(AppServices.getDevSettings().isTrackCacheIndicators());
    }
    adminDialogs.setClickListener(rootView, R.id.admin_item_cache_indicators, cacheIndicatorsListener);
    // The checkbox gets the same listener as its row, so a tap on either one toggles the setting.
    adminDialogs.setClickListener(rootView, R.id.admin_value_cache_indicators, cacheIndicatorsListener);

    // Podcast Controls
    checkBox = rootView.findViewById(R.id.admin_value_podcast_controls);
    if (checkBox instanceof CheckBox) {
      ((CheckBox) checkBox).setChecked(AppServices.getDevSettings().isShowPodcastPlayerControls());
    }
    adminDialogs.setClickListener(rootView, R.id.admin_item_podcast_controls, podcastControlsListener);
    adminDialogs.setClickListener(rootView, R.id.admin_value_podcast_controls, podcastControlsListener);

    // Track Visibility
    checkBox = rootView.findViewById(R.id.admin_value_track_visibility);
    if (checkBox instanceof CheckBox) {
      ((CheckBox) checkBox).setChecked(AppServices.getDevSettings().isShowTrackVisibility());
    }
    adminDialogs.setClickListener(rootView, R.id.admin_item_track_visibility, trackVisibilityListener);
    adminDialogs.setClickListener(rootView, R.id.admin_value_track_visibility, trackVisibilityListener);

    // Search result score
    adminDialogs.setClickListener(rootView, R.id.admin_show_search_result_score, searchScoreListener);

    View cb = rootView.findViewById(R.id.admin_value_show_search_result_score);
    if (cb instanceof CheckBox) {
      // Same preference file, key and default as searchScoreListener.
      boolean doScore = fanApp.getSharedPreferences("clientprefs", Context.MODE_PRIVATE).getBoolean("show_search_result_score", false);
      ((CheckBox) cb).setChecked(doScore);
    }

    // Cache Storage Test
    cb = rootView.findViewById(R.id.admin_value_cache_storage_test);
    if (cb instanceof CheckBox) {
      ((CheckBox) cb).setChecked(AudioCache.getInstance().isStorageTestEnabled());
    }
    adminDialogs.setClickListener(rootView, R.id.admin_item_cache_storage_test, cacheStorageTestListener);
    adminDialogs.setClickListener(rootView, R.id.admin_value_cache_storage_test, cacheStorageTestListener);

    // Other menu items
    adminDialogs.setClickListener(rootView, R.id.admin_item_clear_art_cache, clearArtCacheListener);
    adminDialogs.setClickListener(rootView, R.id.admin_item_resync_collection, resyncCollectionListener);
    adminDialogs.setClickListener(rootView, R.id.admin_item_delete_owned_stats, deleteOwnedStatsListener);
    adminDialogs.setClickListener(rootView, R.id.admin_item_delete_unowned_stats, deleteUnownedStatsListener);
    adminDialogs.setClickListener(rootView, R.id.admin_item_reset_banners, resetBannersListener);

    // The version row shows the name and code from the platform's device info.
    Configuration.DeviceInfo info = Platform.getConfiguration().getDeviceInfo();
    // Shown as version name and code joined by a dash, e.g. "1.2" and 123 give "1.2-123".
    adminDialogs.setText2(rootView, R.id.admin_value_version_info,
        info.versionName + "-" + info.versionCode);
    adminDialogs.setClickListener(rootView, R.id.admin_item_version_info, versionInfoListener);

    adminDialogs.setClickListener(rootView, R.id.admin_item_enable_monkey_mode, monkeyModeListener);

    adminDialogs.setClickListener(rootView, R.id.admin_label_reset_first_time_band_follow, resetFollowListener);

    // Dismissed banner indicator
    String dismissed = TextUtils.join(", ", AppServices.getDevSettings().getDismissedBanners());
    // Banner ids are joined with ", ", for example "a" and "b" give "a, b"; an empty list falls
    // back to the "none" text.
    if (dismissed.isEmpty()) {
      dismissed = getString(R.string.admin_value_reset_banners_none);
    }
    AppServices.getViewUtils().setText2(rootView, R.id.admin_value_reset_banners, dismissed);

    // Signup
    adminDialogs.setClickListener(rootView, R.id.admin_item_signup, signupListener);

    // Crash Me
    rootView.findViewById(R.id.admin_item_crashme).setOnClickListener(crashListener);

    // Playlist Generation
    rootView.findViewById(R.id.admin_generate_playlist).setOnClickListener(new PlaylistGenerateListener());
    // The fixed-size generators make playlists of 1 to 4 tracks; the button above makes a random
    // playlist.
    rootView.findViewById(R.id.admin_label_generate_playlist_with_1_track).setOnClickListener(new PlaylistGenerateListener(1));
    rootView.findViewById(R.id.admin_label_generate_playlist_with_2_track).setOnClickListener(new PlaylistGenerateListener(2));
    rootView.findViewById(R.id.admin_label_generate_playlist_with_3_track).setOnClickListener(new PlaylistGenerateListener(3));
    rootView.findViewById(R.id.admin_label_generate_playlist_with_4_track).setOnClickListener(new PlaylistGenerateListener(4));

    // Clear Whats New next restart
    rootView.findViewById(R.id.admin_label_clear_whats_new).setOnClickListener(this::clearWhatsNew);

    // The returned view is what the framework attaches; rootView keeps a reference to it for the
    // listeners.
    return rootView;
  }
}
