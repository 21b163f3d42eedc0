/*
 * Holds the type of a push notification, fixed at construction and read through getType.
 */
package app.push;

import com.mivevex.shared.data.PushNotifications;

public class PushEvent
{
    public final PushNotifications.PushType type;

    public PushEvent(PushNotifications.PushType type)
    {
        this.type = type;
    }

    public PushNotifications.PushType getType()
    {
        return this.type;
    }
}
