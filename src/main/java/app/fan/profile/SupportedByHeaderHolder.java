/*
 * Header row whose title shows the supported-by string with 12 dp of top padding, converted to
 * pixels, set once when the holder is created rather than on each bind.
 */
package app.fan.profile;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import services.AppServices;

import com.mivevex.androix.R;

public class SupportedByHeaderHolder extends RecyclerView.ViewHolder {
    public SupportedByHeaderHolder(View view) {
        super(view);

        final TextView title = view.findViewById(R.id.title);
        final int padding = (int) AppServices.getDisplayHelper().dpToPx(12);
        view.findViewById(R.id.title).setPadding(0, padding, 0, 0);
        title.setText(R.string.supported_by);
    }
}
