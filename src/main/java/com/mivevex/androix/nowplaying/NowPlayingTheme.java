/*
 * Derives a color theme for the now playing UI from the current track's artwork and publishes it
 * to observers. The singleton registers with player events in its constructor; on TRACK_CHANGED or
 * QUEUE_CHANGED, refreshTheme loads the artwork for a new art ID, extracts a palette
 * asynchronously, and applyColors publishes a ThemeEvent only if that art ID is still the latest
 * one requested. With no current art and no queue it falls back to the default palette. Observers
 * read getTheme for the current value and listen on themeObservable for changes.
 */
package com.mivevex.androix.nowplaying;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import image.ColorExtractor;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;

import java.util.Observable;
import java.util.Observer;

/**
 * Provides theme information for the now playing UI from the current playing artwork art.
 */

public class NowPlayingTheme implements Observer {
    public static final BCLog LOG = BCLog.dataLog;
    /**
     * Created eagerly when the class loads, so the player event registration happens on first use
     * of NowPlayingTheme.
     */
    public static final NowPlayingTheme INSTANCE = new NowPlayingTheme();

    public final NamedObservable themeObservable;

    /**
     * Art ID of the latest request, and 0 after a reset; it is used to drop palette results that
     * arrive for an older track.
     */
    public long lastArtId;

    /**
     * Class representing colors extracted from the track artwork
     * for use by the now playing UI.
     */
    public static class Theme {
        public int backgroundColor;
        public int primaryTextColor;
        public int accentColor;

        // Creates the default theme
        public Theme()
        {
            ColorExtractor.Palette palette = ColorExtractor.getDefaultPalette();
            backgroundColor = toColorInt(palette.getBackgroundColor());
            primaryTextColor = toColorInt(palette.getPrimaryTextColor());
            accentColor = toColorInt(palette.getAccentColor());
        }

        public Theme(ColorExtractor.Palette palette)
        {
            backgroundColor = toColorInt(palette.getBackgroundColor());
            primaryTextColor = toColorInt(palette.getPrimaryTextColor());
            accentColor = toColorInt(palette.getAccentColor());
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        /**
         * ColorStateList takes the first matching state set, so the order matters: disabled uses
         * the light text color, pressed uses the accent color, and enabled but not pressed uses
         * the primary text color.
         */
        public ColorStateList getTextColors() {
            int[][] states = new int[][] {
                    new int[] { -android.R.attr.state_enabled}, // Disabled
                    new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed}, // Pressed
                    new int[] {android.R.attr.state_enabled, -android.R.attr.state_pressed}  // Enabled
            };

            final int[] colors = new int[] {
                    ContextCompat.getColor(FanApp.getInstance(), R.color.bcTextLight),
                    getAccentColor(),
                    getPrimaryTextColor()
            };

            return new ColorStateList(states, colors);
        }

        public int getAccentColor() {
            return accentColor;
        }

        public int getPrimaryTextColor() {
            return primaryTextColor;
        }

        /**
         * Channels are treated as fractions scaled to 0..255 and floored, with alpha always 255.
         * Example: 0.5 gives floor(127.5) = 127.
         */
        public final int toColorInt(ColorExtractor.RgbColor color) {
            float opacity = 255f;
            return Color.argb(
                    (int) opacity,
                    (int) Math.floor(color.getRed() * 255.0),
                    (int) Math.floor(color.getGreen() * 255.0),
                    (int) Math.floor(color.getBlue() * 255.0)
            );
        }

        public String toString() {
            return "Theme{" +
                    "backgroundColor = " + backgroundColor +
                    ", primaryTextColor = " + primaryTextColor +
                    "}";
        }
    }

    /**
     * Class representing a now playing theme event.
     */
    public static class ThemeEvent {
        public Theme theme;

        public ThemeEvent(Theme theme) {
            this.theme = theme;
        }

        public Theme getTheme() {
            return theme;
        }

        public String toString() {
            return "NowPlayingThemeEvent{" + "theme = " + theme + "}";
        }
    }

    /**
     * The registration with player events is never removed, which ties this object to every later
     * player event.
     */
    public NowPlayingTheme() {themeObservable = new NamedObservable("NowPlayingTheme.observable");
        PlayerEvents.getInstance().getObservable().addObserver(this);
    }

    public static NowPlayingTheme getInstance() {
        return INSTANCE;
    }

    // Theme related behaviors and properties
    public Theme theme;

    private void applyColors(Long artId, ColorExtractor.Palette palette) {
        // Drops stale results: if the track changed again before extraction finished, lastArtId no
        // longer matches and nothing is published.
        if (artId != lastArtId) {
            return;
        }
        LOG.debug("NowPlayingTheme", "Notifying observers. Art ID:", artId);

        theme = new Theme(palette);
        themeObservable.notifyObservers(new ThemeEvent(theme));
    }

    private void extractColors(Long artId, Bitmap bitmap) {
        ColorExtractor.extractPalette(
            bitmap,
            (palette) -> applyColors(artId, palette)
        );
    }

    /**
     * Returns the theme.
     **/
    public Theme getTheme() {
        return theme;
    }

    public NamedObservable getThemeObservable() {
        return themeObservable;
    }

    /**
     * Updates to reflect the current playing item.
     */
    public void refreshTheme() {
        TrackInfo currentItem = PlayerController.getInstance().getCurrentTrack();

        // A current track without an art ID, while a queue exists, changes nothing and keeps the
        // previous theme.
        if (currentItem != null && currentItem.getArtID() != null) {
            LOG.debug(
                "NowPlayingTheme",
                "Updating theme. Art ID:", currentItem.getArtID(),
                "Last Art ID:", lastArtId
            );

            // The same art ID again does nothing, so repeated events do not reload the artwork.
            if (currentItem.getArtID() != lastArtId) {
                Long artId = currentItem.getArtID();
                // Set before the load starts, so any earlier load still running fails the check in
                // applyColors.
                lastArtId = artId;

                Artwork.load(artId).onValue(
                        (bitmap) -> extractColors(artId, bitmap)
                );
            }
        } else if (PlayerController.getInstance().getQueue() == null) {
            lastArtId = 0;
            theme = new Theme();
            themeObservable.notifyObservers(new ThemeEvent(theme));
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only TRACK_CHANGED and QUEUE_CHANGED refresh the theme; other events are ignored.
        if (arg instanceof PlayerEvents.NotificationType) {
            PlayerEvents.NotificationType event = (PlayerEvents.NotificationType) arg;
            if (event == PlayerEvents.NotificationType.TRACK_CHANGED || event == PlayerEvents.NotificationType.QUEUE_CHANGED) {
                refreshTheme();
            }
        }
    }
}
