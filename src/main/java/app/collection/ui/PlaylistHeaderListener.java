/*
 * Click callbacks from the playlist header, each given the tapped view.
 */
package app.collection.ui;

import android.view.View;

public interface PlaylistHeaderListener {
    void onEditClick(View view);

    void onDownloadClick(View view);

    void onMoreClick(View view);

    void onPlayClick(View view);
}
