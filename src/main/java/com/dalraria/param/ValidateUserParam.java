/*
 * Carries the inputs of one user-validation step: customer id, credentials, token, URL, step
 * listener, UI style, an extra string map and an AuthConfigsDto. Everything is set through one
 * fourteen-argument constructor and can later be changed through setters or directly, since the
 * fields are public. toString prints every field but shows password, token, valication and
 * otpMiddleToken only as "***".
 */
package com.dalraria.param;

import app.callback.AuthStepListener;

import com.dalraria.entity.AuthConfigsDto;
import com.dalraria.enums.LoginUIStyle;

import java.util.Map;

public class ValidateUserParam {
    public String customerId;
    public String password;
    public String username;
    public String authUrl;
    public String token;
    /**
     * Despite its name, this holds an AuthStepListener, and toString prints it through that
     * object's own toString.
     */
    public AuthStepListener activity;
    public String id;
    public String valication;
    public String otpMiddleToken;
    public boolean changePass;
    public LoginUIStyle UIStyle;
    public boolean isManulLogin;
    public Map<String,String> mapParam;
    public AuthConfigsDto authDingDto;

    /**
     * Arguments are assigned in the same order as the fields. Many neighbouring parameters are
     * Strings, so swapping two of them, such as password and username, still compiles. References
     * are stored as passed, so later changes the caller makes to mapParam are seen here.
     */
    public ValidateUserParam(String customerId, String password, String username, String authUrl, String token, AuthStepListener activity, String id, String valication, String otpMiddleToken, boolean changePass, LoginUIStyle UIStyle, boolean isManulLogin, Map<String, String> mapParam, AuthConfigsDto authDingDto) {
        this.customerId = customerId;
        this.password = password;
        this.username = username;
        this.authUrl = authUrl;
        this.token = token;
        this.activity = activity;
        this.id = id;
        this.valication = valication;
        this.otpMiddleToken = otpMiddleToken;
        this.changePass = changePass;
        this.UIStyle = UIStyle;
        this.isManulLogin = isManulLogin;
        this.mapParam = mapParam;
        this.authDingDto = authDingDto;
    }

    public AuthStepListener getActivity() {
        return activity;
    }

    public AuthConfigsDto getAuthDingDto() {
        return authDingDto;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getMapParam() {
        return mapParam;
    }

    public String getOtpMiddleToken() {
        return otpMiddleToken;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public LoginUIStyle getUIStyle() {
        return UIStyle;
    }

    public String getUsername() {
        return username;
    }

    public String getValication() {
        return valication;
    }

    public boolean isChangePass() {
        return changePass;
    }

    public boolean isManulLogin() {
        return isManulLogin;
    }

    public void setActivity(AuthStepListener activity) {
        this.activity = activity;
    }

    public void setAuthDingDto(AuthConfigsDto authDingDto) {
        this.authDingDto = authDingDto;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public void setChangePass(boolean changePass) {
        this.changePass = changePass;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The name drops the "is" prefix, following the bean convention for a boolean property; the
     * field is assigned without "this" because the parameter name differs.
     */
    public void setManulLogin(boolean manulLogin) {
        isManulLogin = manulLogin;
    }

    public void setMapParam(Map<String, String> mapParam) {
        this.mapParam = mapParam;
    }

    public void setOtpMiddleToken(String otpMiddleToken) {
        this.otpMiddleToken = otpMiddleToken;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUIStyle(LoginUIStyle UIStyle) {
        this.UIStyle = UIStyle;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setValication(String valication) {
        this.valication = valication;
    }

    @Override
    public String toString() {
        // The four masked fields never reach the output. Any new field with secret content must be
        // masked here as well, because mapParam and authDingDto are printed in full through their
        // own toString.
        return "ValidateUserParam{" +
                "customerId='" + customerId + '\'' +
                ", password='***'" +
                ", username='" + username + '\'' +
                ", authUrl='" + authUrl + '\'' +
                ", token='***'" +
                ", activity=" + activity +
                ", id='" + id + '\'' +
                ", valication='***'" +
                ", otpMiddleToken='***'" +
                ", changePass=" + changePass +
                ", UIStyle=" + UIStyle +
                ", isManulLogin=" + isManulLogin +
                ", mapParam=" + mapParam +
                ", authDingDto=" + authDingDto +
                '}';
    }
}
