package com.dalraria;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dalraria.entity.ResponseResult;
import com.dalraria.view.LoadingButton;

import app.account.MessageDialog;
import app.account.ResetConfirmClearListener;
import app.account.ResetNewPwdClearListener;
import app.account.ResetPwdWatcher;
import app.account.ResetPwdDismissListener;
import app.account.ResetVisibilityToggleListener;
import app.account.util.ApiClient;
import app.account.util.ToastHelper;
import app.callback.PwdRuleListener;
import app.callback.ResultListener;
import app.common.StringUtils;
import core.prefs.AppPrefs;

/** Forgot password: proves the user with a code sent to the phone on record, then sets a new password. */
public class ResetPasswordActivity extends BaseActivity implements ResultListener {
    public EditText usernameEdit, codeEdit, newPwdEdit, confirmPwdEdit;
    public TextView newPwdError, confirmPwdError;
    public ImageView newPwdClearButton, confirmPwdClearButton, visibilityToggle;
    public LoadingButton submitButton;
    public boolean newPwdValid, confirmMatches, hasPwdRule, submitEnabled;
    public FirstPwdRuleArr pwdRule;
    public ApiClient apiClient;
    public final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int code = msg.getData().getInt("code");
            String content = msg.getData().getString("content");
            ToastHelper.showToast(ResetPasswordActivity.this, code == 200 ? getString(R.string.tip_pls_input_auth_code)
                    : TextUtils.isEmpty(content) ? getString(R.string.request_error, code, "") : content);
            return true;
        }
    });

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
        final String authUrl = AppPrefs.getString("AUTHURL", "");
        final String customerId = AppPrefs.getString("CUSTOMERID", "");
        apiClient = new ApiClient(this);
        apiClient.requestPwdRules(authUrl, customerId, new PwdRuleListener() {
            @Override
            public void onPwdRules(final FirstPwdRuleArr rules, int code, String content) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pwdRule = rules;
                        hasPwdRule = rules != null && rules.hasNewPwdRule();
                    }
                });
            }
        });
        findViewById(R.id.reset_send_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                apiClient.sendSmsCode(ApiClient.sibling(authUrl, "verification/send"), Integer.parseInt(customerId),
                        StringUtils.getText(usernameEdit), "", true, "", "", handler, null, true);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!submitEnabled || submitButton.loading) {
                    return;
                }
                submitButton.startLoading();
                apiClient.forgetPassword(ApiClient.sibling(authUrl, "forgetpassword"), customerId, StringUtils.getText(usernameEdit),
                        StringUtils.getText(codeEdit), newPwdEdit.getText().toString(), ResetPasswordActivity.this);
            }
        });
    }

    @Override
    public void onResult(final ResponseResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                submitButton.stopLoading();
                if (result.getCode() == 200) {
                    Dialog dialog = new MessageDialog(ResetPasswordActivity.this, R.string.pwd_modify_successfully_str);
                    dialog.setOnDismissListener(new ResetPwdDismissListener(ResetPasswordActivity.this));
                    dialog.show();
                } else {
                    ToastHelper.showToast(ResetPasswordActivity.this, TextUtils.isEmpty(result.getContent())
                            ? getString(R.string.request_error, result.getCode(), "") : result.getContent());
                }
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
