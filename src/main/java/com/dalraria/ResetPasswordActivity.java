package com.dalraria;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.view.LoadingButton;

import app.account.ResetConfirmClearListener;
import app.account.ResetNewPwdClearListener;
import app.account.ResetPwdWatcher;
import app.account.ResetVisibilityToggleListener;

/** Forgot password: proves the user with a code sent to the phone on record, then sets a new password. */
public class ResetPasswordActivity extends BaseActivity {
    public EditText usernameEdit, codeEdit, newPwdEdit, confirmPwdEdit;
    public TextView newPwdError, confirmPwdError;
    public ImageView newPwdClearButton, confirmPwdClearButton, visibilityToggle;
    public LoadingButton submitButton;
    public boolean newPwdValid, confirmMatches, hasPwdRule, submitEnabled;
    public FirstPwdRuleArr pwdRule;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        usernameEdit = findViewById(R.id.reset_username);
        codeEdit = findViewById(R.id.reset_code);
        newPwdEdit = findViewById(R.id.reset_new_pwd);
        confirmPwdEdit = findViewById(R.id.reset_confirm_pwd);
        newPwdError = findViewById(R.id.reset_new_pwd_error);
        confirmPwdError = findViewById(R.id.reset_confirm_pwd_error);
        newPwdClearButton = findViewById(R.id.reset_new_pwd_clear);
        confirmPwdClearButton = findViewById(R.id.reset_confirm_pwd_clear);
        visibilityToggle = findViewById(R.id.reset_pwd_show);
        submitButton = findViewById(R.id.reset_submit);
        newPwdError.setVisibility(View.GONE);
        confirmPwdError.setVisibility(View.GONE);
        newPwdClearButton.setVisibility(View.GONE);
        confirmPwdClearButton.setVisibility(View.GONE);
        newPwdEdit.addTextChangedListener(new ResetPwdWatcher(this));
        confirmPwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                checkConfirmPassword();
            }
        });
        newPwdClearButton.setOnClickListener(new ResetNewPwdClearListener(this));
        confirmPwdClearButton.setOnClickListener(new ResetConfirmClearListener(this));
        visibilityToggle.setOnClickListener(new ResetVisibilityToggleListener(this));
        updateSubmitButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public static boolean isPasswordVisible(ResetPasswordActivity activity) {
        return !(activity.newPwdEdit.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /** Shows or hides both password fields; keepCursor leaves the cursor where it was. */
    public void setPasswordVisible(boolean visible, boolean keepCursor) {
        for (EditText edit : new EditText[]{newPwdEdit, confirmPwdEdit}) {
            edit.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            if (!keepCursor) {
                edit.setSelection(edit.getText().length());
            }
        }
        visibilityToggle.setSelected(visible);
    }

    public void setNewPwdError(boolean isError, String msg) {
        newPwdError.setText(msg);
        newPwdError.setVisibility(isError ? View.VISIBLE : View.GONE);
        newPwdEdit.setBackgroundResource(isError ? R.drawable.select_bg_error : R.drawable.select_bg);
    }

    public void checkConfirmPassword() {
        String confirmPwd = confirmPwdEdit.getText().toString();
        confirmPwdClearButton.setVisibility(TextUtils.isEmpty(confirmPwd) ? View.GONE : View.VISIBLE);
        confirmMatches = !TextUtils.isEmpty(confirmPwd) && confirmPwd.equals(newPwdEdit.getText().toString());
        boolean showError = !TextUtils.isEmpty(confirmPwd) && !confirmMatches;
        confirmPwdError.setText(hasPwdRule ? pwdRule.getConfirmPwdSame() : getString(R.string.confirm_pwd_not_same));
        confirmPwdError.setVisibility(showError ? View.VISIBLE : View.GONE);
        updateSubmitButton();
    }

    public void updateSubmitButton() {
        submitEnabled = newPwdValid && confirmMatches;
        submitButton.setBackground(getDrawable(submitEnabled ? R.drawable.btn_style_big_selector : R.drawable.btn_style_big_unclickable));
    }
}
