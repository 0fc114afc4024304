/*
 * Runs the first-login password change screen. onCreate reads the change type, an optional
 * password rule and two reason texts from the launching intent, then attaches toggle, text-watcher
 * and submit listeners, each of which receives this activity. The submit button is styled as
 * enabled only while oldPwdValid, newPwdValid and confirmMatches are all true;
 * checkConfirmPassword maintains confirmMatches and calls updateSubmitButton. Server replies
 * arrive through onResult, which moves to the UI thread and turns each status into a success
 * dialog, a toast, a reauthentication or finishing the screen. Finishing always returns RESULT_OK,
 * with the outcome carried in the boolean extra "firstLoginSuccess".
 */
package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.account.FirstLoginConfirmPwdToggleListener;
import app.account.FirstLoginConfirmEditWatcher;
import app.account.FirstLoginConfirmWatcher;
import app.account.FirstLoginDismissListener;
import app.account.FirstLoginNewPwdToggleListener;
import app.account.FirstLoginNewPwdWatcher;
import app.account.FirstLoginOldPwdToggleListener;
import app.account.FirstLoginSubmitListener;
import app.account.MessageDialog;
import app.callback.ResultListener;
import app.account.util.ApiClient;
import app.account.util.Logger;
import app.account.util.ToastHelper;
import core.prefs.AppPrefs;

import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.view.LoadingButton;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

public class FirstLoginCPActivity extends BaseActivity implements ResultListener {

    /**
     * These error labels start hidden and are shown or hidden only through the matching
     * set*PwdError method.
     */
    public TextView reasonText, oldPwdError, newPwdError, confirmPwdError;
    public EditText oldPwdEdit, newPwdEdit, confirmPwdEdit;

    public ImageView oldPwdToggle, newPwdToggle, confirmPwdToggle;

    public LoadingButton submitButton;

    /**
     * True only when the intent carried a rule and that rule reports a new-password rule; it
     * decides whether confirm-mismatch text comes from pwdRule or from app resources.
     */
    public boolean hasPwdRule = false;
    /**
     * Records which background updateSubmitButton last applied; the button itself is never
     * disabled here, only restyled.
     */
    public boolean submitEnabled = false;

    public boolean oldPwdValid, newPwdValid, confirmMatches;
    /**
     * The "" defaults are overwritten in onCreate by getStringExtra, which gives null for an
     * absent extra; TextUtils.isEmpty treats null and "" the same.
     */
    public String changeType, reasonCn = "", reasonEn = "";

    public FirstPwdRuleArr pwdRule;
    public ApiClient authManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_login_change);

        Intent intent = getIntent();
        if (intent != null) {
            changeType = intent.getStringExtra("ChangePWDType");
            Serializable param = intent.getSerializableExtra("pwdRule");
            // A null extra stays null, but an extra of another Serializable type would make this
            // cast throw.
            pwdRule = (FirstPwdRuleArr) param;
            hasPwdRule = (pwdRule != null && pwdRule.hasNewPwdRule());
            reasonCn = intent.getStringExtra("needResetPasswordReasonCn");
            reasonEn = intent.getStringExtra("needResetPasswordReasonEn");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBarCompat = getSupportActionBar();
        if (actionBarCompat != null) {
            actionBarCompat.setDisplayHomeAsUpEnabled(true);
            actionBarCompat.setDisplayShowTitleEnabled(false);
        }

        reasonText = findViewById(R.id.resetpwd_txt_reason);
        reasonText.setText("");

        oldPwdError = findViewById(R.id.old_view_pwd_error);
        newPwdError = findViewById(R.id.new_view_pwd_error);
        confirmPwdError = findViewById(R.id.confirm_view_pwd_error);

        oldPwdError.setVisibility(View.GONE);
        newPwdError.setVisibility(View.GONE);
        confirmPwdError.setVisibility(View.GONE);

        oldPwdEdit = findViewById(R.id.view_old_pwd_edit);
        newPwdEdit = findViewById(R.id.view_pwd_edit);
        confirmPwdEdit = findViewById(R.id.view_confirm_pwd_edit);

        oldPwdToggle = findViewById(R.id.view_old_pwd_show);
        newPwdToggle = findViewById(R.id.view_pwd_show);
        confirmPwdToggle = findViewById(R.id.view_confirm_pwd_show);

        oldPwdToggle.setVisibility(View.GONE);
        newPwdToggle.setVisibility(View.GONE);
        confirmPwdToggle.setVisibility(View.GONE);

        submitButton = findViewById(R.id.apply_button);

        // Only type "1" shows a reason; any other value, including null from a missing extra,
        // leaves the text blank.
        if ("1".equals(changeType)) {
            // show first login reason

            if (TextUtils.isEmpty(reasonCn) || TextUtils.isEmpty(reasonEn)) {
                reasonText.setText(getResources().getString(R.string.empty_reset_pwd_reason));
            } else {
                String currentLanguage = Locale.getDefault().getLanguage();
                String currentCountry = Locale.getDefault().getCountry();
                // Both parts must match, so for example zh with country TW gets the English
                // reason.
                if ("zh".equals(currentLanguage) && "CN".equals(currentCountry)) {
                    reasonText.setText(reasonCn);
                } else {
                    reasonText.setText(reasonEn);
                }
            }
        } else {
            reasonText.setText("");
        }

        // All three validity flags are still false here, so the button starts in the disabled
        // style.
        updateSubmitButton();

        oldPwdToggle.setOnClickListener(new FirstLoginOldPwdToggleListener(this));
        newPwdToggle.setOnClickListener(new FirstLoginNewPwdToggleListener(this));
        confirmPwdToggle.setOnClickListener(new FirstLoginConfirmPwdToggleListener(this));

        oldPwdEdit.addTextChangedListener(new FirstLoginNewPwdWatcher(this));
        newPwdEdit.addTextChangedListener(new FirstLoginConfirmWatcher(this));
        confirmPwdEdit.addTextChangedListener(new FirstLoginConfirmEditWatcher(this));

        submitButton.setOnClickListener(new FirstLoginSubmitListener(this));
    }

    /**
     * Toolbar's click event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled by returning true; only home acts, finishing with
        // a false outcome.
        if (item.getItemId() == android.R.id.home) {
            Logger.debug("first login click back");
            finishFirstLogin(false);
        }
        return true;
    }

    @Override
    public void onResult(ResponseResult resultDto) {
        // The listener may be called from a background thread, and views may be touched only on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("flc showChangePWDResult resultDto:" + resultDto);

                int status = resultDto.getCode();
                String info = resultDto.getContent();

                // For 502 the loading animation keeps running, because a reauthentication request
                // is started below and its result comes back into this same method.
                if (status != 502) {
                    /**
                     * Stop the button animation.
                     */
                    submitButton.stopLoading();
                }

                if (status == 200) {
                    showChangeSuccessDialog();
                } else if (status == AuthStatus.TIMEOUT.getValue()) {
                    ToastHelper.showToast(FirstLoginCPActivity.this, R.string.cp_request_timeout);
                } else if (status == AuthStatus.UNKNOWNHOST.getValue()) {
                    ToastHelper.showToast(FirstLoginCPActivity.this, R.string.cf_unknown_host);
                } else if (status == 502) {
                    // Missing keys fall back to "", and this activity is passed as the listener so
                    // the reply is handled here again.
                    HashMap<String, String> map = (HashMap<String, String>) AppPrefs.getLoginData();

                    String customerId = map.containsKey("CUSTOMERID") ? map.get("CUSTOMERID") : "";
                    String authURL = map.containsKey("AUTHURL") ? map.get("AUTHURL") : "";

                    authManager.reauthenticate(customerId, authURL, FirstLoginCPActivity.this);
                } else if (!TextUtils.isEmpty(info)) {
                    // A 401 result with invalid-reason code 1 counts as a successful change; any
                    // other reason code closes the screen with a false outcome.
                    if (resultDto.has401()) {
                        int invalidReasonCode = resultDto.getInvalidReasonCode();
                        if (invalidReasonCode == 1) {
                            showChangeSuccessDialog();
                        } else {
                            finishFirstLogin(false);
                        }
                    } else {
                        ToastHelper.showToast(FirstLoginCPActivity.this, info);
                    }
                } else {
                    // With no content, the status is formatted into the template, e.g. status 500
                    // fills the template's first slot with 500 and its second with "".
                    String template = getResources().getString(R.string.cf_message);
                    String msgInfo = String.format(template, status, "");
                    ToastHelper.showToast(FirstLoginCPActivity.this, msgInfo);
                }
            }
        });
    }

    @Override
    public void stopLoading() {
        submitButton.stopLoading();
    }

    /**
     * Shows or clears the old-password error: an error swaps in the error background and shows
     * msg, while clearing restores the normal background and hides the label without erasing its
     * text.
     */
    public final void setOldPwdError(boolean isError, String msg) {
        if (isError) {
            oldPwdEdit.setBackgroundResource(R.drawable.text_view_error_shape);
            oldPwdError.setText(msg);
            oldPwdError.setVisibility(View.VISIBLE);
        } else {
            oldPwdEdit.setBackgroundResource(R.drawable.text_view_shape);
            oldPwdError.setVisibility(View.GONE);
        }
    }

    public final void setNewPwdError(boolean isError, String msg) {
        if (isError) {
            newPwdEdit.setBackgroundResource(R.drawable.text_view_error_shape);
            newPwdError.setText(msg);
            newPwdError.setVisibility(View.VISIBLE);
        } else {
            newPwdEdit.setBackgroundResource(R.drawable.text_view_shape);
            newPwdError.setVisibility(View.GONE);
        }
    }

    public final void setConfirmPwdError(boolean isError, String msg) {
        if (isError) {
            confirmPwdEdit.setBackgroundResource(R.drawable.text_view_error_shape);
            confirmPwdError.setText(msg);
            confirmPwdError.setVisibility(View.VISIBLE);
        } else {
            confirmPwdEdit.setBackgroundResource(R.drawable.text_view_shape);
            confirmPwdError.setVisibility(View.GONE);
        }
    }

    /**
     * Only the background and submitEnabled change; the click listener is still attached in both
     * styles.
     */
    public final void updateSubmitButton() {
        if (oldPwdValid && newPwdValid && confirmMatches) {
            submitButton.setBackground(getDrawable(R.drawable.button));
            submitEnabled = true;
        } else {
            submitButton.setBackground(getDrawable(R.drawable.button_disabled));
            submitEnabled = false;
        }
    }


    /**
     * Verify password.
     */

    public final void checkConfirmPassword() {
        // Comparison below is exact: case-sensitive and with no trimming.
        String newPwd = newPwdEdit.getText().toString();
        String confirmPwd = confirmPwdEdit.getText().toString();

        // The show/hide toggle is visible only while the confirm field holds text.
        if (!TextUtils.isEmpty(confirmPwd)) {
            confirmPwdToggle.setVisibility(View.VISIBLE);
        } else {
            confirmPwdToggle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(confirmPwd)) {
            if (!newPwd.equals(confirmPwd)) {
                confirmMatches = false;
                if (hasPwdRule) {
                    setConfirmPwdError(true, pwdRule.getConfirmPwdSame());
                } else {
                    setConfirmPwdError(true, getResources().getString(R.string.cf_view_pwd_inconsistent));
                }
            } else {
                confirmMatches = true;
                setConfirmPwdError(false, "");
            }
        } else {
            // An empty confirm field shows no error but still counts as not matching, so the
            // submit style stays disabled.
            setConfirmPwdError(false, "");
            confirmMatches = false;
        }

        updateSubmitButton();
    }

    /**
     * RESULT_OK is used for every outcome; callers must read the "firstLoginSuccess" extra to tell
     * success from back or failure.
     */
    private void finishFirstLogin(boolean status) {
        Intent intent = new Intent();
        intent.putExtra("firstLoginSuccess", status);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void showChangeSuccessDialog() {
        Dialog alertDialog = new MessageDialog(FirstLoginCPActivity.this, 2131755247);
        Window window = alertDialog.getWindow();
        if (null != window) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            DisplayMetrics d = this.getResources().getDisplayMetrics();
            // The dialog is 85% of the screen width, e.g. a 1080-pixel-wide screen gives
            // int(918.0) = 918 pixels.
            attributes.width = (int) (d.widthPixels * 0.85);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(attributes);
        }

        // Showing is skipped while the activity is finishing, and a BadTokenException from a
        // window that is no longer valid is logged instead of crashing.
        if (!FirstLoginCPActivity.this.isFinishing()) {
            try {
                alertDialog.show();
            } catch (WindowManager.BadTokenException e) {
                Logger.error(FirstLoginCPActivity.this.getString(R.string.cf_exception, e.getMessage()));
            }
        }

        // The dismiss listener is attached even when the dialog was not shown.
        alertDialog.setOnDismissListener(new FirstLoginDismissListener(this));
    }
}
