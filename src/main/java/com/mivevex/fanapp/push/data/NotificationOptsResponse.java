/*
 * Carries the push notification options a user can switch on or off, each identified by a type key
 * string and holding a label and an enabled flag. Options arrive through deserialization or from
 * fake(), which builds a fixed three-option list. setOpt returns an updated list without touching
 * the list it is given or its elements. Option equality and hashing depend on the type key alone.
 */
package com.mivevex.fanapp.push.data;

import com.mivevex.shared.data.PushNotifications;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import com.mivevex.shared.network.data.EmptyResponse;

import util.ObjectUtils;

public class NotificationOptsResponse extends EmptyResponse {

    private List<NotificationOpt> mOpts;

    private NotificationOptsResponse() {
        // Starts with an empty list so fake() can add to it; if a deserialized payload lacks the
        // list, this empty list remains rather than null.
        mOpts = new LinkedList<>();
    }

    /**
     * Builds a response without a server: new follower on, new release off and message on, with
     * type keys taken from the PushType constants.
     */
    public static NotificationOptsResponse fake() {
        NotificationOptsResponse response = new NotificationOptsResponse();
        response.mOpts.add(new NotificationOpt(PushNotifications.PushType.FanNewFollower,
            "Notify me when I get a new follower", true));
        response.mOpts.add(new NotificationOpt(PushNotifications.PushType.FanNewRelease,
            "Notify me when artists I follow release new music", false));
        response.mOpts.add(new NotificationOpt(PushNotifications.PushType.FanMessage,
            "Notify me when artist I follow post new messages", true));
        return response;
    }

    public List<NotificationOpt> getOpts() {
        return mOpts;
    }

    public static class NotificationOpt {

        private String mLabel;
        private String mType;
        private boolean mEnabled;

        private NotificationOpt() { /* for deserialization */ }

        /**
         * Stores the PushType's key string, the same form that getType, equals and setOpt compare
         * against.
         */
        private NotificationOpt(PushNotifications.PushType type, String label, boolean enabled) {
            mType = type.key;
            mLabel = label;
            mEnabled = enabled;
        }

        /**
         * Utility method for making the changing of a single setting in the list easier:
         * Make a copy of the list, change the one flag, and return it
         * @param type The {@code key} from {@link PushNotifications.PushType}.
         * @param enable Whether we're enabling or disabling it.
         * @return A copy of {@code list} with {@code type}'s correct flag changed.
         */
        public static List<NotificationOpt> setOpt(List<NotificationOpt> list,
                                                   String type,
                                                   boolean enable) {
            // Copying first leaves the caller's list untouched, and each match is swapped for a
            // new object rather than edited, so the options shared with the original list keep
            // their old flag; every option with the given type is changed, and with no match the
            // copy holds the same elements as the input.
            List<NotificationOpt> copy = new LinkedList<>(list);
            for (ListIterator<NotificationOpt> it = copy.listIterator(); it.hasNext();) {
                NotificationOpt opt = it.next();
                if (opt.getType().equals(type)) {
                    NotificationOpt changed = new NotificationOpt();
                    changed.mType = opt.mType;
                    changed.mLabel = opt.mLabel;
                    changed.mEnabled = enable;
                    it.set(changed);
                }
            }
            return copy;
        }

        @Override
        public boolean equals(Object other) {
            // Label and flag play no part, which keeps this consistent with hashCode.
            return (other instanceof NotificationOpt) &&
                ((NotificationOpt)other).getType().equals(getType());
        }

        public boolean getEnabled() {
            return mEnabled;
        }

        public String getLabel() {
            return mLabel;
        }

        public String getType() {
            return mType;
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(NotificationOpt.class, new Object[]{getType()});
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        public void setEnabled(boolean isEnabled) {
            mEnabled = isEnabled;
        }

        @Override
        public String toString() {
            return "<NotificationOpt type=" + mType + " enabled=" + mEnabled + " label=\"" + mLabel + "\">";
        }
    }
}
