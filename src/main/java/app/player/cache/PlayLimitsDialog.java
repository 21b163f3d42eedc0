/*
 * Shows a modal purchase prompt for one track, with a buy button and an underlined no-thanks
 * button, and uses a static set to keep at most one such dialog per track open. bindViews() fills
 * the views once the content is ready: it loads fan and band images, sets the texts and fetches
 * the purchase state asynchronously. No-thanks and back both run a short heart animation, fade and
 * slide the views out, play the heart drawable and dismiss about two seconds later. Buy dismisses
 * at once. dismiss() clears the listeners and the drawable and frees the track's place in the set.
 */
package app.player.cache;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.purchasing.widget.BuyButton;
import com.mivevex.androix.talrevia.model.TalreviaInfo;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.RoundedCornerImageView;
import com.mivevex.fanapp.player.data.TrackInfo;

import app.ui2.FlingDismissDialog;

import java.util.HashSet;
import java.util.Locale;

import app.collection.CollectionKeys;

import services.AppServices;

import util.StringUtils;
import androidx.core.content.ContextCompat;

public class PlayLimitsDialog extends FlingDismissDialog {

	// tracks whose dialog is currently showing
	public static final HashSet<TrackInfo> shownTracks = new HashSet<>();

	public LinearLayout textContainer;
	public ImageView heartImage;
	public RoundedCornerImageView fanImage;
	public RoundedCornerImageView bandImage;
	public BuyButton buyButton;
	public Button noThanksButton;

	public AnimationDrawable heartAnimation;
	public final TrackInfo track;
	public final View.OnClickListener buyClickListener = this::onBuyClicked;
	public final View.OnClickListener noThanksClickListener = this::onNoThanksClicked;
	/**
	 * Set by dismissWithAnimation so that repeated taps or back presses start the exit sequence
	 * only once; nothing clears it afterwards.
	 */
	public boolean dismissing = false;

	public PlayLimitsDialog(Context context, TrackInfo track) {
		super(context);

		Window dialogWindow = getWindow();
		if (dialogWindow != null) dialogWindow.setWindowAnimations(R.style.FullscreenDialog_Animation);

		// prevent back button out of modal dialog
		setCancelable(false);
		// Back still arrives through this key listener, which plays the exit animation instead of
		// closing at once.
		setOnKeyListener(this::onDialogKey);

		this.track = track;
		// bindViews() also runs from onSetupViews(); it returns early while isContentReady() is
		// false.
		bindViews();
	}

	@Override
	public void show() {
		// A null track is never recorded, so such a dialog can always be shown; a track already in
		// the set is skipped without showing anything.
		if (track == null || !shownTracks.contains(track)) {
			if (track != null)
				shownTracks.add(track);
			super.show();
		}
	}

	private void dismissIfShowing() {
		if (isShowing()) dismiss();
	}

	private void playExitAnimation() {
		textContainer.animate()
			.alpha(0.4f)
			.setDuration(100)
			.start();
		// The fan and band images slide apart, 60 units each way, only when both are visible;
		// otherwise bindViews() has hidden both together.
		if (fanImage.getVisibility() == View.VISIBLE && bandImage.getVisibility() == View.VISIBLE) {
			fanImage.animate()
				.translationX(-60f)
				.alpha(0f)
				.setDuration(200)
				.start();
			bandImage.animate()
				.translationX(60f)
				.alpha(0f)
				.setDuration(200)
				.start();
		}
		buyButton.animate()
			.alpha(0.4f)
			.setDuration(100)
			.start();
		noThanksButton.animate()
			.alpha(0.4f)
			.setDuration(100)
			.start();
		if (heartAnimation != null) {
			heartImage.setImageDrawable(heartAnimation);
			heartAnimation.start();
		}
		// 2100 ms after the fades start the dialog closes, which leaves time for the heart
		// drawable to play; dismissIfShowing skips the call if the dialog has already closed.
		heartImage.postDelayed(this::dismissIfShowing, 2100);
	}

	private void onBuyClicked(View v) {
		dismiss();
	}

	private void onNoThanksClicked(View v) {
		dismissWithAnimation();
	}

	private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismissWithAnimation();
			return true;
		}
		return false;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.play_limits_dialog;
	}

	@Override
	public void dismiss() {
		// A null window is taken to mean the dialog is already gone, so repeat calls do nothing.
		if (getWindow() == null) {
			// this dialog is already gone
			return;
		}
		super.dismiss();
		// clean up additional things
		heartImage.setImageDrawable(null);
		heartAnimation = null;
		// Frees the track so that a later dialog for it can show again.
		shownTracks.remove(track);
		buyButton.setAlsoDoThisOnClickListener(null);
		noThanksButton.setOnClickListener(null);
	}

	@Override
	public void onSetupViews() {
		bindViews();
	}

	@Override
	public boolean canDismissOnFling() {
		return false;
	}

	public static class CompletionAnimation extends Animation {

		public static float square(float value) {
			return value * value;
		}

		public CompletionAnimation(final Runnable onFinished) {
			super();
			// Squared interpolation starts slowly and speeds up: halfway through the time, an
			// input of 0.5 becomes 0.25 of the motion.
			setInterpolator(input -> square(input));
			setDuration(250);
			setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (onFinished == null) return;
					onFinished.run();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
	}

	public void dismissWithAnimation() {
		if (dismissing) return;
		// Any running animation on the heart is cleared first; the 250 ms completion animation
		// then chains into playExitAnimation.
		heartImage.clearAnimation();
		dismissing = true;
		CompletionAnimation completionAnimation = new CompletionAnimation(this::playExitAnimation);
		heartImage.startAnimation(completionAnimation);
	}

	public final void bindViews() {
		if (!isContentReady() || track == null) {
			return;
		}

		heartImage = (ImageView) findViewById(R.id.heart);

		fanImage = (RoundedCornerImageView) findViewById(R.id.fan_image);
		bandImage = (RoundedCornerImageView) findViewById(R.id.band_image);
		// Images show only for a signed-in fan. The band side prefers the band image of an unowned
		// talrevia, then the track artwork. With neither, both are hidden.
		if (AppServices.getSession().getFanId() > 0) {
			if (track.isUnownedTalrevia() && track.getUnownedMetadata().getBandImageID() != null) {
				Image.loadFanImageInto(fanImage, AppServices.getSession().getFanId());
				Image.loadBandImageInto(bandImage, track.getUnownedMetadata().getBandImageID().id);
			} else if (track.getArtID() != null) {
				Image.loadFanImageInto(fanImage, AppServices.getSession().getFanId());
				Artwork.loadIntoImageView(bandImage, track.getArtID());
			} else {
				fanImage.setVisibility(View.GONE);
				bandImage.setVisibility(View.GONE);
			}
		} else {
			fanImage.setVisibility(View.GONE);
			bandImage.setVisibility(View.GONE);
		}

		textContainer = (LinearLayout) findViewById(R.id.text_container);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		// Locale.US fixes how the format string is applied, whatever the device locale.
		trackTitle.setText(String.format(Locale.US, getContext().getString(R.string.play_limit_dialog_track_title), track.getTitle()));

		TextView supportArtistText = (TextView) findViewById(R.id.support_artist);
		supportArtistText.setText(String.format(Locale.US, getContext().getString(R.string.play_limit_dialog_bullet_1), StringUtils.sanitize(track.getArtistDisplay())));

		buyButton = (BuyButton) findViewById(R.id.buy_button);
		buyButton.setAlsoDoThisOnClickListener(buyClickListener);
		// Album-type talrevias get the album wording; anything else gets the track wording.
		if (CollectionKeys.isAlbumType(track.getTalreviaType())) {
			buyButton.setText(getContext().getString(R.string.play_limit_dialog_buy_album));
		} else {
			buyButton.setText(getContext().getString(R.string.play_limit_dialog_buy_track));
		}

		noThanksButton = (Button) findViewById(R.id.no_thanks_button);
		SpannableString buttonString = new SpannableString(getContext().getString(R.string.play_limit_dialog_no_thanks));
		buttonString.setSpan(new UnderlineSpan(), 0, buttonString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		noThanksButton.setText(buttonString);
		noThanksButton.setOnClickListener(noThanksClickListener);

		// The callback runs on the main thread and may arrive after dismissal, so it checks the
		// window and a null result before it updates the button.
		AppServices.getTalreviaService()
			.fetch(track.getBandID(), track.getTalreviaType(), track.getTalreviaID())
			.onValue(new Promise.MainThreadValueCallback<TalreviaInfo>() {
				@Override
				public void acceptOnMain(TalreviaInfo talreviaInfo) {
					if (getWindow() != null && talreviaInfo != null) {
						buyButton.setPurchasable(talreviaInfo, "aanagdialog");
					}
				}
			});

		try {
			heartAnimation = (AnimationDrawable)ContextCompat.getDrawable(getContext(), R.drawable.heartbreak_neue);
		} catch (OutOfMemoryError e) {
			heartAnimation = null;
		}
	}
}
