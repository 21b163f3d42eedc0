package com.mivevex.fanapp.discover.data;

import com.mivevex.shared.data.Genre;

import java.util.HashMap;

/**
 * Maps genre strings to color ints.
 */
public class GenreColors {

    // predefined base colors as hue, saturation, lightness
    private final static float[][] BASE_COLORS = {
            {0.075f, 0.9f, 0.68f}, // all
            {0.030555556f, 0.89f, 0.65f},
            {0.9861111f, 0.74f, 0.51f},
            {0.94166666f, 0.65f, 0.52f},
            {0.87222224f, 0.51f, 0.5f},
            {0.76944447f, 0.43f, 0.55f},
            {0.7083333f, 0.29f, 0.57f},
            {0.64166665f, 0.4f, 0.66f},
            {0.5777778f, 0.34f, 0.65f},
            {0.49166667f, 0.3f, 0.64f},
            {0.2611111f, 0.59f, 0.55f},
            {0.19722222f, 0.54f, 0.53f},
            {0.1388889f, 0.63f, 0.56f},
    };
    public final static float[] CUSTOM_COLOR = {0.5361111f, 0.53f, 0.44f};
    /**
     * Same order and length as BASE_COLORS; each entry is the opaque ARGB form of the matching HSL
     * triple.
     */
    public final static int[] GENRE_COLORS = new int[BASE_COLORS.length];
    static {
        int len = BASE_COLORS.length, j = 0;
        for (int i = 0; i < len; i++, j++) {
            // get color from base color preset
            float[] base = BASE_COLORS[i];
            GENRE_COLORS[j] = HSLtoRGB(base[0], base[1], base[2]);
        }
    }

    /**
     * Keys are the "custom", "all" and empty-string aliases plus one normalized name per popular
     * genre.
     */
    protected static HashMap<CharSequence, float[]> genreColors = new HashMap<>(BASE_COLORS.length * 2 - 1);
    static {
        genreColors.put("custom", CUSTOM_COLOR);
        genreColors.put("all", BASE_COLORS[0]);
        genreColors.put("", BASE_COLORS[0]);
        Genre[] genres = Genre.POPULARITY_ORDER;
        for (int i = 0; i < genres.length; i++) {
            // genres in popularity order take the base colors after the first one, wrapping around
            genreColors.put(genres[i].normalizedName, BASE_COLORS[(i + 1) % BASE_COLORS.length]);
        }
    }

    /**
     * Outer key is the genre name ("custom" for null or unmapped genres); inner key is the
     * variant's first char, so each genre/variant pair is converted only once.
     */
    protected static HashMap<CharSequence, HashMap<Character, Integer>> colorCache = new HashMap<>(27);

    /**
     * @param hueNorm as color wheel
     * @param saturationNorm 0 - 1
     * @param lightnessNorm 0 - 1
     */
    public static int HSLtoRGB(float hueNorm, float saturationNorm, float lightnessNorm) {
        float r, g, b;

        float temp2, temp1;
        // Standard HSL conversion: temp2 is the upper bound of the channel range and temp1 the
        // lower.
        if (lightnessNorm < 0.5) {
            temp2 = lightnessNorm * (1 + saturationNorm);
        } else {
            temp2 = lightnessNorm + saturationNorm - lightnessNorm * saturationNorm;
        }
        temp1 = 2 * lightnessNorm - temp2;
        // Components are scaled by 256, then clamped to 0..255 below, so a component of 1.0 gives
        // 255 and 0.5 gives 128.
        r = 256 * Math.max(0f, hueToComponent(temp1, temp2, hueNorm + (1f / 3f)));
        g = 256 * Math.max(0f, hueToComponent(temp1, temp2, hueNorm));
        b = 256 * Math.max(0f, hueToComponent(temp1, temp2, hueNorm - (1f / 3f)));

        // Alpha is always 0xff, so every color is fully opaque.
        return ((((int) Math.min(r, 255f)) << 16) & 0x00ff0000)
                | ((((int) Math.min(g, 255f)) << 8) & 0x0000ff00)
                | (((int) Math.min(b, 255f)) & 0x000000ff)
                | 0xff000000;
    }

    private static float hueToComponent(float t1, float t2, float hueNorm) {
        // Wraps only once, so the hue must lie in -1..2; a 0..1 hue shifted by a third stays
        // inside that.
        if (hueNorm < 0) hueNorm += 1f;
        if (hueNorm > 1) hueNorm -= 1f;
        // Piecewise channel curve: rises below 1/6, flat at temp2 until 1/2, falls until 2/3, then
        // stays at temp1.
        if ((6 * hueNorm) < 1) return (t1 + (t2 - t1) * 6 * hueNorm);
        if ((2 * hueNorm) < 1) return (t2);
        if ((3 * hueNorm) < 2) return (t1 + (t2 - t1) * 6 * (2f / 3f - hueNorm));
        return t1;
    }

    public static int lookup(String genreGlobal) {
        // "g" matches no adjustment case, so this gives the unadjusted genre color.
        return lookup(genreGlobal, "g");
    }

    /**
     * Map a filter term to an int RGB color.
     *
     * @param variant is a single char representing how to create a variant
     */
    @Deprecated
    public static int lookup(String genreGlobal, Character variant) {
        return lookup(genreGlobal, Character.toString(variant));
    }

    /**
     * Map a filter term to an int RGB color.
     *
     * @param variant one char variant; only its first char is used
     */
    public static int lookup(String genreGlobal, String variant) {
        HashMap<Character, Integer> pathColors = colorCache.get(genreGlobal);

        float[] pathColor = null;

        if (genreGlobal == null) {
            // no color for null genres, so use custom
            genreGlobal = "custom";
        }

        // The variant must hold at least one char; only the first is read, so "f" and "fan" share
        // a cache slot.
        if (variant == null) {
            variant = "g";
        }

        // color adjustments
        float saturationAdjust = 0f;
        float lightnessAdjust = 0f;

        // check if unmapped
        if (pathColors == null) {
            pathColor = genreColors.get(genreGlobal);
            // Unmapped genres are served from the "custom" cache and never get an entry of their
            // own.
            if (pathColor == null) {
                // unknown genres fall back to custom
                genreGlobal = "custom";
                pathColors = colorCache.get(genreGlobal);
            }
            if (pathColors == null) {
                pathColors = new HashMap<Character, Integer> (5);
                colorCache.put(genreGlobal, pathColors);
            }
        }

        Integer cached = pathColors.get(variant.charAt(0));
        if (cached != null) {
            return cached;
        }

        // Each variant darkens and desaturates by the same amount; for example 'f' on custom gives
        // S 0.38, L 0.29.
        switch (variant.charAt(0)) {
            case 'f':
                saturationAdjust = -.15f;
                lightnessAdjust = -.15f;
                break;
            case 't':
            case 'u':
                saturationAdjust = -.05f;
                lightnessAdjust = -.05f;
                break;
            case 'l':
                saturationAdjust = -.1f;
                lightnessAdjust = -.1f;
                break;
            default:
                // use default
                break;
        }
        // Still null when this genre's cache already existed, so the base color is fetched only
        // now.
        if (pathColor == null) {
            pathColor = genreColors.get(genreGlobal);
        }
        int result = HSLtoRGB(pathColor[0], pathColor[1] + saturationAdjust, pathColor[2] + lightnessAdjust);
        pathColors.put(variant.charAt(0), result);

        return result;
    }
}
