package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import core.prefs.AppPrefs;

/** Shown on the first run: the privacy policy must be accepted before the login screen. */
public class PrivacyActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        findViewById(R.id.privacy_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPrefs.putString("FIRSTRUNNING", "0");
                AppPrefs.putString("ACCEPTPOLICY", "1");
                Intent intent = new Intent(PrivacyActivity.this, LoginActivity.class);
                intent.putExtra("privacyReturn", true);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.privacy_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
