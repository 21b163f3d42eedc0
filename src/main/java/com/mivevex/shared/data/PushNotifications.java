package com.mivevex.shared.data;

/**
 * The kinds of push notification a fan can receive and switch on or off.
 */
public class PushNotifications {

    public enum PushType {
        FanNewFollower("fan_new_follower"),
        FanNewRelease("fan_new_release"),
        FanMessage("fan_message");

        /**
         * The type's name in the notification options and in push payloads.
         */
        public final String key;

        PushType(String key) {
            this.key = key;
        }
    }
}
