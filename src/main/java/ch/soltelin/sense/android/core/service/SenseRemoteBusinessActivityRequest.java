/*
 * Carries a request to a business component between apps as a Parcelable. It holds a token, the
 * target package and class, the caller's package, a request code and a result code that can be set
 * later. writeToParcel and CREATOR must handle the six fields in the same order: four strings,
 * then requestCode, then resultCode. Otherwise the receiving side reads each value into the wrong
 * field.
 */
package ch.soltelin.sense.android.core.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is a data object containing information about a remote business activity request.
 *
 */
public class SenseRemoteBusinessActivityRequest implements Parcelable {

    public static final String EXTRA_REQUEST_DATA = "EXTRA_REQUEST_DATA";

    private String token = null;
    private String servicePackageName = null;
    private String serviceClassName = null;
    private String callerPackageName = null;
    private int requestCode;
    /**
     * The public constructor does not set this field, so it stays 0 until setResultCode or the
     * parcel constructor assigns it.
     */
    private int resultCode;

    /**
     * Instantiates a new request to a remote business service.
     * @param token
     * @param servicePackageName is the package name of the business service
     * @param serviceClassName is the class name of the business service
     * @param callerPackageName is the package name of the calling app
     * @param requestCode
     */
    public SenseRemoteBusinessActivityRequest(String token,
                                              String servicePackageName,
                                              String serviceClassName,
                                              String callerPackageName,
                                              int requestCode) {
        this.token = token;
        this.servicePackageName = servicePackageName;
        this.serviceClassName = serviceClassName;
        this.callerPackageName = callerPackageName;
        this.requestCode = requestCode;
    }

    /**
     * Used by CREATOR so the result code read from a parcel is restored. It chains to the public
     * constructor for the other five fields.
     */
    private SenseRemoteBusinessActivityRequest(String token,
                                               String servicePackageName,
                                               String serviceClassName,
                                               String packageName,
                                               int requestCode,
                                               int resultCode) {
        this(token, servicePackageName, serviceClassName, packageName, requestCode);
        this.resultCode = resultCode;
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Any of the strings may be null; writeString and readString carry null through unchanged.
        out.writeString(this.token);
        out.writeString(this.servicePackageName);
        out.writeString(this.serviceClassName);
        out.writeString(this.callerPackageName);
        out.writeInt(this.requestCode);
        out.writeInt(this.resultCode);
    }

    public static final Parcelable.Creator<SenseRemoteBusinessActivityRequest> CREATOR = new Creator<SenseRemoteBusinessActivityRequest>() {

        @Override
        public SenseRemoteBusinessActivityRequest createFromParcel(Parcel in) {

            final String token = in.readString();
            final String servicePackageName = in.readString();
            final String serviceClassName = in.readString();
            final String callerPackageName = in.readString();
            // Reads the two ints back in write order: requestCode, then resultCode.
            final int requestCode =in.readInt();
            final int resultCode =in.readInt();

            return new SenseRemoteBusinessActivityRequest(token, servicePackageName, serviceClassName, callerPackageName, requestCode, resultCode);

        }

        @Override
        public SenseRemoteBusinessActivityRequest[] newArray(int size) {
            // The returned array's entries are all null.
            return new SenseRemoteBusinessActivityRequest[size];
        }
    };

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getToken() {
        return token;
    }

    public String getCallerPackageName() {
        return callerPackageName;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getServicePackageName() {
        return servicePackageName;
    }

    public String getServiceClassName() {
        return serviceClassName;
    }
}
