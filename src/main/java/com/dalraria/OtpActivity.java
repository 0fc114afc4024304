package com.dalraria;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** Binding a new authenticator: shows the key to enter into it, then verifies a code like OtpCodeVerify. */
public class OtpActivity extends OtpCodeVerify {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView keyText = findViewById(R.id.otp_key_text);
        keyText.setText(getString(R.string.otp_key_hint, otpKey));
        keyText.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_lost_phone).setVisibility(View.INVISIBLE);
    }
}
