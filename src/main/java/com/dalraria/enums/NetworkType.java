package com.dalraria.enums;

public enum NetworkType {
    WIFI, MOBILE, OTHER, NONE
}
