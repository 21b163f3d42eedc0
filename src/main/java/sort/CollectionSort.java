package sort;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;

/**
 * Orders of the collection's items; ModelController keeps the chosen one.
 */
public enum CollectionSort {
    ADDED_DATE(R.string.sort_added_date),
    PLAY_COUNT(R.string.sort_play_count),
    PLAY_DATE(R.string.sort_play_date),
    ALPHABETICAL_TITLE(R.string.sort_alphabetical_title),
    ALPHABETICAL_ARTIST(R.string.sort_alphabetical_artist);

    private final int titleRes;

    CollectionSort(int titleRes) {
        this.titleRes = titleRes;
    }

    /** The label shown in the sort menu. */
    public String title() {
        return FanApp.getInstance().getString(titleRes);
    }
}
