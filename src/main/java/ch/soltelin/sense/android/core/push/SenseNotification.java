package ch.soltelin.sense.android.core.push;

import java.util.Date;

/**
 * Represents a generic Sense notification.
 */
public interface SenseNotification {

    /**
     * Gets the server timestamp value.<br>
     * Note however that on mobile client, the device clock might be out of sync.
     *
     * @return the server timestamp.
     */
    Date getServerTimestamp();
}
