package textformat;

import android.content.Context;

public final class TextFormatter {
    public static FormatProvider provider;
    /**
     * The settings last configured; the provider reads them when it formats.
     */
    public static FormatSettings settings;

    static {
        // Installs a default provider at class load, so provider is never null before the first
        // call. Null settings are passed on to configure.
        install(new DefaultFormatProvider(), null);
    }

    /**
     * Replaces the provider used by getText and getFormattedText, then applies the settings.
     */
    public static void install(FormatProvider formatProvider, FormatSettings settings) {
        provider = formatProvider;
        configure(settings);
    }

    /**
     * Returns formatted text.  No arguments will be applied.
     *
     * @param context Android context which will be passed to the FormatProvider.
     * @param resId String resource to format
     * @return CharSequence of formatted text
     */
    public static CharSequence getText(Context context, int resId) {
        return resolveText(context, provider, resId);
    }

    /**
     * Returns formatted text.  Arguments are escaped by the provider's Escaper and
     * substituted into the string resource before the result is formatted.
     *
     * @param context Android context which will be passed to the FormatProvider.
     * @param resId String resource to format
     * @return CharSequence of formatted text
     */
    public static CharSequence getFormattedText(Context context, int resId, Object... args) {
        return resolveFormattedText(context, provider, resId, args);
    }

    public static CharSequence resolveText(Context context, FormatProvider formatProvider, int res) {
        String text = context.getString(res);
        return formatProvider.format(context, text);
    }

    public static CharSequence resolveFormattedText(Context context, FormatProvider formatProvider, int res, Object... args) {
        // Arguments are escaped before getString substitutes them, so format receives the resource
        // text with the arguments already in it.
        return formatProvider.format(context, context.getString(res, (Object[]) formatProvider.getEscaper().escapeArgs(args)));
    }

    public static void configure(FormatSettings settings) {
        TextFormatter.settings = settings;
    }
}
