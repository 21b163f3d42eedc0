package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.shared.util.BCLog;

import app.feed.holder2.StoryViewHolder;
import app.navigation.GroupedAdapter;

import services.AppServices;

import java.lang.ref.WeakReference;

public class OfflineFeedAdapter extends GroupedAdapter<StoryViewHolder> {
  public WeakReference<View.OnClickListener> listenerRef;
  public final int layoutRes = R.layout.offline_message_holder;
  public OfflineMessageHolder holder;

  public OfflineFeedAdapter(View.OnClickListener listener) {
    listenerRef = new WeakReference<>(listener);
  }

  @Override
  public int getGroupCount() {
    return 1;
  }

  @Override
  public int getChildCount(int groupIndex) {
    return 1;
  }

  @Override
  public void onBindChildViewHolder(StoryViewHolder holder, int groupIndex, int childIndex) {
    holder.bind(childIndex, groupIndex, getItemCount(), null, true, null);
  }

  @Override
  public StoryViewHolder onCreateViewHolder(ViewGroup parent, int childType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    try {
      holder = new OfflineMessageHolder(inflater.inflate(layoutRes, parent, false), listenerRef.get());
    } catch (OutOfMemoryError e) {
      // Free cached images and retry the inflation once
      BCLog.rootLog.warn(e, "Trying to inflate offline feed adapter view....");
      AppServices.getImageCache().clearCache();
      System.gc();
      holder = new OfflineMessageHolder(inflater.inflate(layoutRes, parent, false), listenerRef.get());
    }
    return holder;
  }

  @Override
  public int getChildViewType(int groupIndex, int childIndex) {
    return layoutRes;
  }

  public static class OfflineMessageHolder extends StoryViewHolder {

    public OfflineMessageHolder(View itemView, View.OnClickListener clickListener) {
      super(itemView);
      final TextView prompt = itemView.findViewById(R.id.offline_message_reload_prompt);
      if (clickListener != null) {
        prompt.setOnClickListener(clickListener);
      }
    }

    @Override
    public void bind(int groupIndex, int childIndex, int flatIndex, Story story, boolean visible, View.OnClickListener listener) {

    }

    @Override
    public Story getStory() {
      return null;
    }
  }


}
