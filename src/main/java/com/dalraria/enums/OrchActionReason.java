package com.dalraria.enums;

public enum OrchActionReason {
    ORCH_NOTIFY
}
