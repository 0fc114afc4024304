/*
 * Screen for running a network diagnosis through DiagnosisHelper. onCreate stores a weak reference
 * to this activity in DiagnosisHelper's shared state when that state exists. The button starts the
 * diagnosis and shows a spinner until onDiagnosisDone restores it. The other SettingsListener
 * callbacks each open the main screen, picked by AppFlags.appexEnabled, with a different string
 * extra, then close this one.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.account.AppFlags;
import app.callback.SettingsListener;
import app.account.util.DiagnosisHelper;
import app.account.util.DiagnosisHelper.DiagnosisState;
import app.account.util.Logger;

import java.lang.ref.WeakReference;

public class DiagnosisActivity extends BaseActivity implements SettingsListener {
    public ImageView diagnoseIcon;
    public Button diagnoseButton;

    @Override
    public void onDiagnosisDone(boolean pingOk, boolean tlsOk) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                diagnoseIcon.clearAnimation();
                diagnoseIcon.setVisibility(View.INVISIBLE);
                diagnoseButton.setText(R.string.diagnose);
                diagnoseButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onForceOffline() {
        Logger.info(getString(R.string.token_no_longer_valid));
        Intent showForceOfflineDlgIntent = new Intent();
        if (AppFlags.appexEnabled) {
            showForceOfflineDlgIntent.setClass(getApplicationContext(), AppexMainActivity.class);
        } else {
            showForceOfflineDlgIntent.setClass(getApplicationContext(), MainActivity.class);
        }
        showForceOfflineDlgIntent.putExtra("ShowForceOfflineDlg", "1");
        startActivity(showForceOfflineDlgIntent);
        finish();
    }
    @Override
    public void onChangePasswordRequired() {
        Logger.info(getString(R.string.token_is_invalid_str));
        Intent showChangePassDiaIntent = new Intent();
        if (AppFlags.appexEnabled) {
            showChangePassDiaIntent.setClass(getApplicationContext(), AppexMainActivity.class);
        } else {
            showChangePassDiaIntent.setClass(getApplicationContext(), MainActivity.class);
        }
        showChangePassDiaIntent.putExtra("ShowChangePassDlg", "1");
        startActivity(showChangePassDiaIntent);
        finish();
    }
    @Override
    public void onCancel() {
        Intent showChangePassDiaIntent = new Intent();
        if (AppFlags.appexEnabled) {
            showChangePassDiaIntent.setClass(getApplicationContext(), AppexMainActivity.class);
        } else {
            showChangePassDiaIntent.setClass(getApplicationContext(), MainActivity.class);
        }
        showChangePassDiaIntent.putExtra("InvalidToken", "1");
        startActivity(showChangePassDiaIntent);
        finish();
    }
    @Override
    public void onRetry() {
        Intent ldapChangeDialogIntent = new Intent();
        if (AppFlags.appexEnabled) {
            ldapChangeDialogIntent.setClass(getApplicationContext(), AppexMainActivity.class);
        } else {
            ldapChangeDialogIntent.setClass(getApplicationContext(), MainActivity.class);
        }
        ldapChangeDialogIntent.putExtra("ShowLdapChangeDlg", "1");
        startActivity(ldapChangeDialogIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.diagnosis_activity);
        // A weak reference lets the shared diagnosis state reach this screen without keeping it
        // alive after it is destroyed. If no state exists yet, nothing is registered.
        DiagnosisState diagnosisState = DiagnosisHelper.instance;
        if (diagnosisState != null) {
            diagnosisState.activityRef = new WeakReference<>(this);
        }
        Toolbar topBar = findViewById(R.id.toolbar);
        setSupportActionBar(topBar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // One animation object serves both the click path and the still-running path below.
        Animation spinAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_circle);
        LinearInterpolator interpolator = new LinearInterpolator();
        spinAnimation.setInterpolator(interpolator);

        diagnoseIcon = (ImageView)findViewById(R.id.waiting_loading);
        if (AppFlags.appexEnabled) {
            diagnoseIcon.setImageResource(R.drawable.waiting_loading);
        } else {
            diagnoseIcon.setImageResource(R.drawable.mx_waiting_loading);
        }
        diagnoseIcon.setVisibility(View.INVISIBLE);

        diagnoseButton = findViewById(R.id.diagnise_button);
        diagnoseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                diagnoseButton.setText("");
                diagnoseButton.setEnabled(false);
                diagnoseIcon.setVisibility(View.VISIBLE);
                diagnoseIcon.startAnimation(spinAnimation);

                // Passes this activity as the SettingsListener that receives the done and token
                // callbacks.
                DiagnosisHelper.startDiagnosis(getApplicationContext(), true, true, DiagnosisActivity.this);
            }
        });

        // If a diagnosis started earlier is still running when this screen is created again, the
        // busy look is restored so the button can't start a second run.
        if (DiagnosisHelper.running) {
            diagnoseButton.setText("");
            diagnoseButton.setEnabled(false);
            diagnoseIcon.setVisibility(View.VISIBLE);
            diagnoseIcon.startAnimation(spinAnimation);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Consumes every menu item and closes only on Home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }
}
