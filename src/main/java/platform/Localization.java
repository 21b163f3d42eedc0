package platform;

import com.mivevex.shared.network.exception.UploadException;

/**
 * The device's language and locale-dependent texts.
 */
public interface Localization {

    /** The user's languages as tags such as "en-US", most preferred first. */
    String[] getLanguages();

    /** The message to show for a failed upload. */
    String getUploadErrorMessage(UploadException e);

    /** The locale's best date pattern for a skeleton such as "MMMd". */
    String getDatePattern(String template);
}
