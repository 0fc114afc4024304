/*
 * Enumerates agent message kinds with integer codes, and fromInteger maps a code back to its
 * constant. No constant uses 3, so fromInteger(3) returns null, as do null and any other unlisted
 * code.
 */
package com.dalraria.enums;

public enum AgentMessageType {
    ENABLE_DALRARIA(0),
    DISABLE_DALRARIA(1),
    ROUTE_CONFIG(2),
    APP_WHITE_CONFIG(4),
    APP_BLACK_CONFIG(5),


    INTERFACE_IP(6),
    DNS_CONFIG(7),

    INTERFACE_IPV6(8),
    //ipv6配置
    DNS_V6_CONFIG(9),

    //下行ACS回復超時
    DOWN_ACS_TIMEOUT(10);

    public static AgentMessageType fromInteger(Integer value) {
        for (AgentMessageType type : AgentMessageType.values()) {
            // Integer.equals compares values rather than identity, and a null argument simply
            // never matches.
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

    public Integer value;

    AgentMessageType(Integer value) {
      this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
