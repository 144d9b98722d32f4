/*
 * Lets a Throwable cross a Parcel by writing it as a Java Serializable. The CREATOR reads it back
 * and wraps it in a new instance, and getCause returns the wrapped throwable.
 */
package ch.soltelin.sense.android.core.service.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Exception suitable for transfer via {@link Parcel}
 */
public class AndroidParcelableException implements Parcelable {

    /** the underlying cause */
    private Throwable cause;

    public AndroidParcelableException(Throwable cause) {
        super();
        this.cause = cause;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the cause is written; it is serialized with its full object graph.
        dest.writeSerializable(cause);
    }

    public static final Parcelable.Creator<AndroidParcelableException>
        CREATOR = new Parcelable.Creator<AndroidParcelableException>() {

        @Override
        public AndroidParcelableException createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public AndroidParcelableException[] newArray(int size) {
            return newArrayImpl(size);
        }

        private AndroidParcelableException readFromParcel(Parcel source) {
            // The read must mirror writeToParcel: a single serializable, cast back to Throwable.
            return new AndroidParcelableException((Throwable) source.readSerializable());
        }

        private AndroidParcelableException[] newArrayImpl(int size) {
            return new AndroidParcelableException[size];
        }
    };

    public Throwable getCause() {
        return cause;
    }

}
