package app.recycler;

import android.content.Context;

import androidx.recyclerview.widget.j_2;

public class NoScrollLinearLayoutManager extends j_2 {

    public NoScrollLinearLayoutManager(final Context context, final int orientation) {
        super(context);

        p(orientation);
    }

    /**
     * Always returns -1, whatever the state.
     */
    @Override
    public int B() {
        return -1;
    }
}
