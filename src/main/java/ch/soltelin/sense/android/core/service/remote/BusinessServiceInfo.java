package ch.soltelin.sense.android.core.service.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A business service of a SENSE application: the action it answers and the component (package and
 * class) that handles it. Suitable for transfer via {@link Parcel}.
 */
public class BusinessServiceInfo implements Parcelable {

	private String action;
	private String packageName;
	private String className;

	public BusinessServiceInfo(String action, String packageName, String className) {
		this.action = action;
		this.packageName = packageName;
		this.className = className;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(action);
		dest.writeString(packageName);
		dest.writeString(className);
	}

	public static final Parcelable.Creator<BusinessServiceInfo> CREATOR = new Parcelable.Creator<BusinessServiceInfo>() {

		@Override
		public BusinessServiceInfo createFromParcel(Parcel source) {
			return new BusinessServiceInfo(source.readString(), source.readString(), source.readString());
		}

		@Override
		public BusinessServiceInfo[] newArray(int size) {
			return new BusinessServiceInfo[size];
		}
	};

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}
}
