package com.dalraria.enums;

public enum LoginUIStyle {
    CUSTOMER_UI, USERNAME_UI, SSO, DINGDING;

    public static LoginUIStyle fromValue(int value) {
        return value >= 0 && value < values().length ? values()[value] : CUSTOMER_UI;
    }
}
