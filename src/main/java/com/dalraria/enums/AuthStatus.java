package com.dalraria.enums;

/** Client-side outcomes of an orchestrator request; negative so they never clash with HTTP codes. */
public enum AuthStatus {
    OPEN_BROWSER(-1),
    UNKNOWNHOST(-2),
    CONNECTERROR(-3),
    JSONERROR(-4),
    TIMEOUT(-5),
    UNKNOWNERROR(-6),
    SWITCH_TO_LOCAL_UI(-7),
    INVALID_CODE_LENGTH(-8),
    OAUTH2_FAILED(-9),
    NO_RESULT_RETURN_BROWSER(-10),
    INVALID_CODE_CHALLENGE(-11),
    INVALID_STATE_PARAM(-12),
    ORCH_CONFIG_CHAGNE(-13),
    MISSING_PARAM(-14),
    CHECK_VERSION_FAILED(-15),
    CLIENT_VERSION_LOW(-16),
    HAS_ORCH_UPGRADE(-17);

    public int value;

    AuthStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
