/*
 * Plays the tumbleweed frame animation in a list cell, loading the drawable lazily and restarting
 * it on each call.
 */
package app.player.discover;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.shared.util.BCLog;

import androidx.core.content.res.ResourcesCompat;

import java.lang.ref.WeakReference;

public class TumbleweedViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Held weakly so the drawable can be reclaimed; a cleared reference just makes the next call
	 * load and attach a fresh one.
	 */
	public WeakReference<AnimationDrawable> animationRef = new WeakReference<>(null);

	public TumbleweedViewHolder(View itemView) {
		super(itemView);
	}

	public void startTumbleweed() {
		try {
			AnimationDrawable anim = animationRef.get();
			if (anim == null) {
				anim = (AnimationDrawable)ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.tumbleweed, itemView.getContext().getTheme());
				ImageView animView = (ImageView)itemView.findViewById(R.id.animation);
				animView.setImageDrawable(anim);
				animationRef = new WeakReference<>(anim);
			}
			// stop and start again so a running animation restarts
			if (anim != null) {
				anim.start();
				anim.stop();
				anim.start();
			}
		} catch (OutOfMemoryError e) {
			// If memory runs out while the frames load, the error is logged and the call is
			// abandoned.
			BCLog.rootLog.error(e, "Out of memory for tumbleweed.");
		}
	}

}
