package com.dalraria.entity;

import java.util.ArrayList;

/** The login methods a customer offers, as the orchestrator sends them (read with Gson). */
public class AuthMethod {
    public String authType;
    public boolean hasSSO;
    public boolean hasDingDing;
    public boolean enableForgetPassword;
    public ArrayList<AuthConfigsDto> authConfigs;

    public String getAuthType() {
        return authType == null ? "" : authType;
    }

    public boolean isHasSSO() {
        return hasSSO;
    }

    public boolean isHasDingDing() {
        return hasDingDing;
    }

    public boolean isEnableForgetPassword() {
        return enableForgetPassword;
    }

    public ArrayList<AuthConfigsDto> getAuthConfigs() {
        return authConfigs;
    }

    @Override
    public String toString() {
        return "AuthMethod{authType='" + authType + "', hasSSO=" + hasSSO + ", hasDingDing=" + hasDingDing
                + ", enableForgetPassword=" + enableForgetPassword + ", authConfigs=" + authConfigs + "}";
    }
}
