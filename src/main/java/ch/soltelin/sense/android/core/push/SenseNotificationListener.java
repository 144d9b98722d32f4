package ch.soltelin.sense.android.core.push;

/**
 * Callback interface needed in order to handle Sense notifications
 */
public interface SenseNotificationListener {

    /**
     * Callback method used to handle a Sense notification.
     *
     * @param notification
     *            The received notification.
     */
    public void onNotify(SenseNotification notification);
}
