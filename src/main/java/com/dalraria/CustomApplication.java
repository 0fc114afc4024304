package com.dalraria;

import android.app.Application;

import com.dalraria.entity.AuthConfigsDto;

import app.account.util.DebugFlags;
import core.prefs.AppPrefs;

public class CustomApplication extends Application {
    public static CustomApplication instance;
    /** The DingTalk organisation the user chose, kept until DingTalk returns the auth code. */
    public static AuthConfigsDto dingAuthDto;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppPrefs.init(this);
    }

    /** Runs once the privacy policy is accepted: first look at the network. */
    public static void initialize() {
        DebugFlags.getNetworkType(instance);
    }
}
