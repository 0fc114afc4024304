package com.dalraria;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    public static boolean loginVisible;

    /** Called once a request answered 502 has been sent again; screens stop their spinner. */
    public void stopLoading() {
    }
}
