/*
 * Carries a video's url, title, setting url, pre-roll url and an isObletra flag as a Parcelable,
 * which is how the fragments receive it in their arguments Bundle. writeToParcel and the Parcel
 * constructor must handle the fields in the same order: url, title, settingUrl, preRoll, then the
 * flag byte. If the orders differ, values land in the wrong fields when read back.
 */
package com.mirero.customer.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoParam implements Parcelable {

    private String url;
    private String title;
    private String settingUrl;
    private boolean isObletra;
    private String preRoll;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSettingUrl() {
        return settingUrl;
    }

    public void setSettingUrl(String settingUrl) {
        this.settingUrl = settingUrl;
    }

    public boolean isObletra() {
        return isObletra;
    }

    public void setObletra(boolean obletra) {
        isObletra = obletra;
    }

    public String getPreRoll() {
        return preRoll;
    }

    public void setPreRoll(String preRoll) {
        this.preRoll = preRoll;
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are among the written contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeString(this.settingUrl);
        dest.writeString(this.preRoll);
        // Parcel has no boolean writer here, so isObletra travels as a byte: 1 for true, 0 for
        // false.
        dest.writeByte(this.isObletra ? (byte) 1 : (byte) 0);
    }

    public VideoParam() {
    }

    /**
     * Reads in exactly the write order; any string that was null when written comes back null.
     */
    protected VideoParam(Parcel in) {
        this.url = in.readString();
        this.title = in.readString();
        this.settingUrl = in.readString();
        this.preRoll = in.readString();
        this.isObletra = in.readByte() != 0;
    }

    /**
     * Android rebuilds a Parcelable through this static CREATOR field, and getParcelable in the
     * fragments depends on it.
     */
    public static final Parcelable.Creator<VideoParam> CREATOR = new Parcelable.Creator<VideoParam>() {
        @Override
        public VideoParam createFromParcel(Parcel source) {
            return new VideoParam(source);
        }

        @Override
        public VideoParam[] newArray(int size) {
            return new VideoParam[size];
        }
    };
}
