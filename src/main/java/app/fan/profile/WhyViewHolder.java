/*
 * Shows a collection item's why text with clickable links: Utils.linkify builds the text, and
 * LinkMovementMethod makes taps on those links act. The TextView is looked up again on each bind.
 */
package app.fan.profile;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.fan.data.FanCollectionItem;

// why owned item view holder
public class WhyViewHolder extends RecyclerView.ViewHolder {
    public WhyViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(FanCollectionItem item) {
        final TextView whyText = itemView.findViewById(R.id.why);
        whyText.setText(Utils.linkify(item.getWhy(), false));
        whyText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
