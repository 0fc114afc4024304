package com.dalraria.enums;

public enum ConnStatus {
    DISCONNECTION, CONNECTING, CONNECTION, DISCONNECTING;

    public int getInt() {
        return ordinal();
    }

    public static ConnStatus fromInt(int value) {
        return values()[value];
    }
}
