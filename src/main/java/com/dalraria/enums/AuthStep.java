package com.dalraria.enums;

public enum AuthStep {
    CUSTOMERID, USER, OAUTH2, DingAUTH
}
