/*
 * A newspaper record: id, name, city and state of publication, coordinates, and references to its
 * splash screen, logo and company icon images, all read through getters. It implements Parcelable
 * so Android can copy it across a Bundle or Intent. writeToParcel and the Parcel constructor must
 * handle the fields in the same order, and CREATOR joins the two.
 */
package com.calvabex.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Paper implements Parcelable {
    private String mSplashScreen;
    private String mLogo;
    private int mId;
    private String mName;
    private String mPubState;
    private String mPubCity;
    private double mLatitude;
    private double mLongitude;

    private String mCompanyIcon;

    public Paper(int id, String name, String pubCity, String pubState,
                 double latitude, double longitude, String splashScreen, String logo,
                 String companyIcon) {
        mId = id;
        mName = name;
        mPubCity = pubCity;
        mPubState = pubState;
        mLatitude = latitude;
        mLongitude = longitude;
        mSplashScreen = splashScreen;
        mLogo = logo;
        mCompanyIcon = companyIcon;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getPubCity() {
        return mPubCity;
    }

    public String getPubState() {
        return mPubState;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getSplashScreen() {
        return mSplashScreen;
    }

    public String getLogo() {
        return mLogo;
    }

    public String getCompanyIcon() {
        return mCompanyIcon;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mId);
        out.writeString(mName);
        out.writeString(mPubCity);
        out.writeString(mPubState);
        out.writeDouble(mLatitude);
        out.writeDouble(mLongitude);
        out.writeString(mSplashScreen);
        out.writeString(mLogo);
        out.writeString(mCompanyIcon);
    }

    /**
     * Android looks up this static field by name to rebuild single Paper objects and arrays from a
     * parcel.
     */
    public static final Parcelable.Creator<Paper> CREATOR = new Parcelable.Creator<Paper>() {
        public Paper createFromParcel(Parcel in) {
            return new Paper(in);
        }

        public Paper[] newArray(int size) {
            return new Paper[size];
        }
    };

    protected Paper(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mPubCity = in.readString();
        mPubState = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mSplashScreen = in.readString();
        mLogo = in.readString();
        mCompanyIcon = in.readString();
    }
}
