package sort;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;

/**
 * Orders of the downloaded items; ModelController keeps the chosen one.
 */
public enum DownloadSort {
    DOWNLOAD_DATE(R.string.sort_download_date),
    PLAY_COUNT(R.string.sort_play_count),
    PLAY_DATE(R.string.sort_play_date),
    ALPHABETICAL_TITLE(R.string.sort_alphabetical_title);

    private final int titleRes;

    DownloadSort(int titleRes) {
        this.titleRes = titleRes;
    }

    /** The label shown in the sort menu. */
    public String title() {
        return FanApp.getInstance().getString(titleRes);
    }

    /** The order downloads show in when the fan has chosen none: newest download first. */
    public static DownloadSort defaultSort() {
        return DOWNLOAD_DATE;
    }
}
