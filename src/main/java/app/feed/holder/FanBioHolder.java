package app.feed.holder;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.fanapp.fan.data.FanBio;
import com.mivevex.fanapp.user.data.FanInfo;

import app.databinding.CuratorRowBinding;

import androidx.core.content.ContextCompat;

import app.session.UserSession;

public class FanBioHolder extends RecyclerView.ViewHolder {
  public final CuratorRowBinding binding;

  public FanBioHolder(CuratorRowBinding binding) {
    super(binding.getRoot());
    this.binding = binding;
  }

    public void bindFanBio(FanBio fanBio, View.OnClickListener profileListener, View.OnClickListener followListener) {
        binding.profileContainer.setOnClickListener(profileListener);

        if (fanBio.getImageID() == null) {
      binding.fanImage.setVisibility(View.GONE);
    } else {
      binding.fanImage.setVisibility(View.VISIBLE);
      Image.loadFanImageInto(binding.fanImage, fanBio.getImageID().id);
    }

    binding.displayName.setText(fanBio.getDisplayName());

    SpannableStringBuilder subtitle = new SpannableStringBuilder();
    String caption = "";
    if (fanBio.hasLocation()) {
      caption += fanBio.getLocation();
    }
    int numCollectionItems = fanBio.getCollectionSize();
    if (numCollectionItems > 0) {
      caption += (caption.isEmpty() ? "collection" : " · collection");
      subtitle.append(String.valueOf(numCollectionItems));
      subtitle.setSpan(new SuperscriptSpan(), 0, subtitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    subtitle.insert(0, caption);

    if (caption.isEmpty()) {
      binding.subtitle.setVisibility(View.GONE);
    } else {
      binding.subtitle.setText(subtitle, TextView.BufferType.SPANNABLE);
      binding.subtitle.setVisibility(View.VISIBLE);
    }

    FanInfo fan = UserSession.getFanInfo();
    boolean isYourself = fan != null && fanBio.getID() == fan.getID();

        updateFollowButton(fanBio.isFollowing(), isYourself);
        if (!isYourself) {
            binding.followButton.setOnClickListener(followListener);
        }

        if (fanBio.hasBio()) {
      binding.bio.setText(fanBio.getBio());
      binding.bio.setVisibility(View.VISIBLE);
    } else {
      binding.bio.setVisibility(View.GONE);
    }

  }

  public void updateFollowButton(boolean following, boolean isYourself) {
    if (isYourself) {
      binding.followButton.setText(R.string.thats_you);
      binding.followButton.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.black_button_text_color));
      binding.followButton.setBackgroundResource(R.drawable.black_button_bg);
    } else {
      if (following) {
        binding.followButton.setText(R.string.unfollow);
        binding.followButton.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.black_button_text_color));
        binding.followButton.setBackgroundResource(R.drawable.black_button_bg);
        return;
      }

      binding.followButton.setText(R.string.follow);
      binding.followButton.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.black_tron_button_text_color));
      binding.followButton.setBackgroundResource(R.drawable.black_tron_button_bg);
    }
  }
}
