/*
 * A Parcelable notification that carries only a server timestamp, so it can travel as an intent
 * extra and be rebuilt in the receiving app. writeToParcel writes the time as epoch milliseconds,
 * and CREATOR reads that single long back into a new Date. Both sides must keep the same fields in
 * the same order.
 */
package ch.soltelin.sense.android.core.push;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Contains the business application notification information.
 */
public class BusinessApplicationNotification implements Parcelable, SenseNotification {

    // Prefix of the broadcast intent action for business application notifications.
    public static final String INTENT_ACTION_PREFIX = "ch.soltelin.sense.android.core.push.notify.";
    // Key of the extra with Sense notification payload.
    public static final String NOTIFICATIONS_CONTENT = "ch.soltelin.sense.android.core.push.SenseNotification";
    /**
     * Appended to a package name to form the permission that a broadcast receiver must hold;
     * PushNotificationService appends it to its own package name.
     */
    public static final String RECEIVE_NOTIFICATIONS_PERMISSION_SUFFIX = ".permission.C2D_MESSAGE";

    private Date serverTimestamp;

    /**
     * Initializes a new {@link BusinessApplicationNotification} instance.
     */
    public BusinessApplicationNotification(Date aServerTimestamp) {
        this.serverTimestamp = aServerTimestamp;
    }

    /* (non-Javadoc)
     * @see ch.soltelin.sense.android.core.push.SenseNotification#getServerTimestamp()
     */
    @Override
    public Date getServerTimestamp() {
        return this.serverTimestamp;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null timestamp given to the constructor makes this throw NullPointerException.
        out.writeLong(this.serverTimestamp.getTime());
    }

    public static final Parcelable.Creator<BusinessApplicationNotification> CREATOR = new Parcelable.Creator<BusinessApplicationNotification>() {

        @Override
        public BusinessApplicationNotification createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public BusinessApplicationNotification[] newArray(int size) {
            return createArray(size);
        }

        public BusinessApplicationNotification readFromParcel(Parcel in) {
            // Mirrors writeToParcel: one long in epoch milliseconds. For example, 0 rebuilds the
            // start of the epoch.
            long timestamp = in.readLong();
            return new BusinessApplicationNotification(new Date(timestamp));
        }

        // Returns an array of the requested size with every element null.
        public BusinessApplicationNotification[] createArray(int size) {
            return new BusinessApplicationNotification[size];
        }
    };
}
