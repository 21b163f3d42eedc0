package sort;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;

/**
 * Orders of the fan's playlists; ModelController keeps the chosen one.
 */
public enum PlaylistSort {
    MOD_DATE(R.string.sort_mod_date),
    PLAY_COUNT(R.string.sort_play_count),
    PLAY_DATE(R.string.sort_play_date),
    ALPHABETICAL_TITLE(R.string.sort_alphabetical_title);

    private final int titleRes;

    PlaylistSort(int titleRes) {
        this.titleRes = titleRes;
    }

    /** The label shown in the sort menu. */
    public String title() {
        return FanApp.getInstance().getString(titleRes);
    }
}
