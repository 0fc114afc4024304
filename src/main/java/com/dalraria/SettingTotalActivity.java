package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import core.prefs.AppPrefs;

/** Settings: change password (when the account may), diagnosis and the diagnosis archive. */
public class SettingTotalActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_total_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        View changePassword = findViewById(R.id.setting_change_password);
        changePassword.setVisibility("1".equals(AppPrefs.getString("allowChangePass", "0")) ? View.VISIBLE : View.GONE);
        open(changePassword, ChangePasswordActivity.class);
        open(findViewById(R.id.setting_diagnosis), DiagnosisActivity.class);
        open(findViewById(R.id.setting_dispatch), DispatchActivity.class);
    }

    public void open(View entry, final Class<?> screen) {
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingTotalActivity.this, screen));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
