/*
 * Integer message codes returned by getValue. The codes are not contiguous (0x2001, 0x3003 and
 * 0x3004 have no constant), and no lookup from code to constant exists here.
 */
package com.dalraria.enums;

public enum MessageValue {
    FLOWS(0x2000),

    ALL_DNS_FAIL(0x2002),

    INVALID_TOKEN(0x3000),
    INVALID_TOKEN_CHANGE_PASSWORD(0x3001),
    INVALID_TOKEN_FORCE_OFFLINE(0x3002),
    HEART_BEAT_DISCONNECT(0x3005),
    HEART_BEAT_RECONNECT(0x3006),
    INVALID_TOKEN_LDAP_CHANGE(0x3007),
    HEART_BEAT_WARNING(0x3008);
    public Integer value;


    private MessageValue(Integer value) {
        this.value = value;
    }
    public Integer getValue() {
        return value;
    }
}
