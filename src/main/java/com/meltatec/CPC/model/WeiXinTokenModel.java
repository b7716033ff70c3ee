/*
 * Holds the token and openid and writes both to a Parcel so the model can travel between
 * activities; CREATOR rebuilds it from the same two strings.
 */
package com.meltatec.CPC.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WeChat OAuth token reply (sns/oauth2/access_token), passed to LoginActivity as an intent extra.
 */
public class WeiXinTokenModel implements Parcelable {

    private String access_token;
    private String openid;

    public WeiXinTokenModel() {
    }

    /**
     * Reads access_token then openid, the same order writeToParcel writes them; swapping either
     * side would mix up the two fields.
     */
    protected WeiXinTokenModel(Parcel in) {
        access_token = in.readString();
        openid = in.readString();
    }

    public static final Creator<WeiXinTokenModel> CREATOR = new Creator<WeiXinTokenModel>() {
        @Override
        public WeiXinTokenModel createFromParcel(Parcel in) {
            return new WeiXinTokenModel(in);
        }

        @Override
        public WeiXinTokenModel[] newArray(int size) {
            // Array factory the Parcelable contract needs; its slots start as null.
            return new WeiXinTokenModel[size];
        }
    };

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(access_token);
        dest.writeString(openid);
    }
}
