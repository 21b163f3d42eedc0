/*
 * Holds the collection grid's column count and per-column pixel width, which fromContext derives
 * as three equal columns across the screen width minus the grid's left and right padding.
 */
package app.collection;

import android.content.Context;

import com.mivevex.androix.R;

import app.util.DeviceUtils;

public class GridMetrics {
    public int columnWidth;
    public int columnCount;

    public GridMetrics(int columnWidth, int columnCount) {
        this.columnWidth = columnWidth;
        this.columnCount = columnCount;
    }

    public static GridMetrics fromContext(Context context) {
        // three columns across the screen width minus the grid's side padding
        int screenWidth = (int) (DeviceUtils.getScreenWidth(context) * 1.0f);
        int gridPadding = context.getResources().getDimensionPixelSize(R.dimen.collection_grid_view_padding_left) + context.getResources().getDimensionPixelSize(R.dimen.collection_grid_view_padding_right);
        // The width is truncated, so up to 2 px stay unused. For example, with a width of 1080 and
        // padding of 16 + 16, 1048 / 3 = 349.33 gives 349.
        int columnWidth = (int) (((float) (screenWidth - gridPadding)) / ((float) 3));

        return new GridMetrics(columnWidth, 3);
    }
}
