package app.settings;

import java.util.Set;

/**
 * The signed-in fan's profile fields as last cached on the device.
 */
public interface IdentityInfo {
    String getIdentityUsername();

    String getIdentityName();

    long getIdentityId();

    long getIdentityImageId();

    Set<String> getIdentityEmails();

    String getIdentityPrimaryEmail();

    String getIdentityLink();

    String getIdentityBio();

    String getIdentityLocation();

    boolean isPrivateFan();

    long getIdentityBannerImageId();
}
