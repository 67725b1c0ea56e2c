/*
 * Carries an icon resource name and an int flag between Android components by writing both to a
 * Parcel and rebuilding them through CREATOR.
 */
package com.welnotro.meter.actions;

import android.os.Parcel;
import android.os.Parcelable;

public class ChooseIconImageInfo implements Parcelable {
	public String resName;
	public int choosedFlag;

	public ChooseIconImageInfo() {

	}

	/**
	 * Reads the int before the string, the same order writeToParcel writes them; changing the
	 * order on either side would misread both fields.
	 */
	public ChooseIconImageInfo(Parcel source) {
		choosedFlag = source.readInt();
		resName = source.readString();
	}

	public static final Parcelable.Creator<ChooseIconImageInfo> CREATOR = new Parcelable.Creator<ChooseIconImageInfo>() {  
        public ChooseIconImageInfo[] newArray(int size) {  
            return new ChooseIconImageInfo[size];  
        }  
      
        public ChooseIconImageInfo createFromParcel(Parcel source) {  
            return new ChooseIconImageInfo(source);  
        }  
    };  
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(choosedFlag);
		dest.writeString(resName);
	}

}
