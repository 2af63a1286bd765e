/*
 * Pairs a description string with a drawable resource id to make one guide page. It implements
 * Parcelable so a step can be put into a fragment arguments bundle and rebuilt from it. The fields
 * are written and read in the same order: the text first, then the id.
 */
package com.weather.today.forecast.channel.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

public class GuideStep implements Parcelable {
    /**
     * CREATOR rebuilds a step through the Parcel constructor when a bundle is read back.
     */
    public static final Creator<GuideStep> CREATOR = new Creator<GuideStep>() {
        @Override
        public GuideStep createFromParcel(Parcel source) {
            return new GuideStep(source);
        }

        @Override
        public GuideStep[] newArray(int size) {
            return new GuideStep[size];
        }
    };
    public String text;
    public int imageRes;

    public GuideStep(String text, int imageRes) {
        this.text = text;
        this.imageRes = imageRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeInt(this.imageRes);
    }

    /**
     * The read order must match writeToParcel, or the string and the int would be read into the
     * wrong fields.
     */
    protected GuideStep(Parcel in) {
        this.text = in.readString();
        this.imageRes = in.readInt();
    }
}
