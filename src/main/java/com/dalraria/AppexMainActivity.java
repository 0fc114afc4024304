package com.dalraria;

/** The main screen of this build (AppFlags.appexEnabled). */
public class AppexMainActivity extends MainActivity {
}
