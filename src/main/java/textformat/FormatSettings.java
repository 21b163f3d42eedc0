package textformat;

/**
 * Options for formatting: a color that emphasized ({{b}}) text also takes, or 0 to keep the text
 * color.
 */
public class FormatSettings {
    public final int emphasisColor;

    public FormatSettings(int emphasisColor) {
        this.emphasisColor = emphasisColor;
    }
}
