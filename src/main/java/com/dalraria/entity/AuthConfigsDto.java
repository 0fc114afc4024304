package com.dalraria.entity;

import android.os.Parcel;
import android.os.Parcelable;

/** One DingTalk organisation a customer can log in with. */
public class AuthConfigsDto implements Parcelable {
    public String organizationName;
    public String appId;
    public String redirectUri;
    public String responseType;
    public String scope;
    public String nonce;
    public String state;
    public String prompt;
    public String authCode;

    public AuthConfigsDto() {
    }

    public AuthConfigsDto(Parcel in) {
        organizationName = in.readString();
        appId = in.readString();
        redirectUri = in.readString();
        responseType = in.readString();
        scope = in.readString();
        nonce = in.readString();
        state = in.readString();
        prompt = in.readString();
        authCode = in.readString();
    }

    public static final Creator<AuthConfigsDto> CREATOR = new Creator<AuthConfigsDto>() {
        @Override
        public AuthConfigsDto createFromParcel(Parcel in) {
            return new AuthConfigsDto(in);
        }

        @Override
        public AuthConfigsDto[] newArray(int size) {
            return new AuthConfigsDto[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationName);
        dest.writeString(appId);
        dest.writeString(redirectUri);
        dest.writeString(responseType);
        dest.writeString(scope);
        dest.writeString(nonce);
        dest.writeString(state);
        dest.writeString(prompt);
        dest.writeString(authCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getAppId() {
        return appId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getResponseType() {
        return responseType;
    }

    public String getScope() {
        return scope;
    }

    public String getNonce() {
        return nonce;
    }

    public String getState() {
        return state;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    @Override
    public String toString() {
        return "AuthConfigsDto{organizationName='" + organizationName + "', appId='" + appId + "', state='" + state + "'}";
    }
}
