/*
 * Screen for changing a password, whose fields and inputs stay hidden behind a spinning loader
 * until the password rules requested in onCreate come back. The request goes through ApiClient
 * with a ChangePwdRuleCallback. Clear buttons, text watchers and the submit listener are separate
 * helper objects, each given this activity, and its fields are public so those helpers can reach
 * the views and flags directly. The three validity flags feed updateSubmitButton, which sets both
 * the button style and submitEnabled. Server replies arrive in onResult, which switches to the UI
 * thread and turns each result code into a dialog, a toast or a hand-off to the main screen.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.account.AppFlags;
import app.account.ChangePwdDismissListener;
import app.account.ChangePwdRuleCallback;
import app.account.ConfirmPwdClearListener;
import app.account.ConfirmPwdWatcher;
import app.account.NewPwdClearListener;
import app.account.NewPwdWatcher;
import app.account.OldPwdClearListener;
import app.account.OldPwdWatcher;
import app.account.MessageDialog;
import app.account.SubmitClickListener;
import app.callback.ResultListener;
import app.account.util.ApiClient;
import app.account.util.Logger;
import app.account.util.ToastHelper;
import app.common.StringUtils;
import core.prefs.AppPrefs;

import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.view.LoadingButton;

import java.util.HashMap;

/**
 * Implements ResultListener so ApiClient can report the change result through onResult and end the
 * button's loading state through stopLoading.
 */
public class ChangePasswordActivity  extends BaseActivity implements ResultListener {
    public LoadingButton submitButton;
    public EditText oldPwdEdit;
    public EditText newPwdEdit;
    public EditText confirmPwdEdit;

    public TextView oldPwdError;
    public TextView newPwdError;
    public TextView confirmPwdError;

    public ImageView oldPwdClearButton;
    public ImageView newPwdClearButton;
    public ImageView confirmPwdClearButton;

    public TextView ruleHint1;
    public TextView ruleHint2;
    public TextView ruleHint3;

    public ImageView loadingView;

    /**
     * All three flags start false, so the submit button begins in its unclickable style;
     * updateSubmitButton treats the form as ready only when every one of them is true.
     */
    public boolean oldPwdValid;
    public boolean newPwdValid;
    public boolean confirmPwdMatch;

    public ApiClient pwdService;
    /**
     * pwdRules is read only while rulesLoaded is true; until then checkConfirmPassword falls back
     * to the built-in string resource for its mismatch message.
     */
    public FirstPwdRuleArr pwdRules;
    public boolean rulesLoaded = false;
    /**
     * Mirrors the style chosen in updateSubmitButton. That method never calls setEnabled on the
     * button, so the button's readiness is carried only by this flag and its background.
     */
    public boolean submitEnabled = false;

    /**
     * Static so the dismiss listener and result path can call it with the activity passed in. The
     * flag picks the failure title or the success text. The dialog is sized from the screen width:
     * on a 1080 px wide screen the width is 918 and the height is 918 * 3 / 5 = 550 after integer
     * division.
     */
    public static void showPwdDialog( final ChangePasswordActivity activity, final boolean pwdModifyFailed)
    {
        Dialog pwdDialog = new MessageDialog(activity,
                pwdModifyFailed ? R.string.pwd_modify_failed_title : R.string.pwd_modify_successfully_str);
        Window window = pwdDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85);
            lp.height = (int) (lp.width * 3/5);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
        }
        // show() throws BadTokenException when the activity's window token is no longer valid, for
        // example if the screen closed before the result arrived; the error is logged instead of
        // crashing.
        try
        {
            pwdDialog.show();
        } catch (WindowManager.BadTokenException  e) {
            Logger.error(activity.getString(R.string.window_manager_bad_token) + e.getMessage());
        }

        // Set after show() and whether or not show() failed, so the ChangePwdDismissListener built
        // with this activity is attached in every case.
        pwdDialog.setOnDismissListener(new ChangePwdDismissListener(activity));
    }

    /**
     * Static entry point for the confirm watcher, which only forwards to the instance check.
     */
    public static void onConfirmInputChanged(ChangePasswordActivity activity) {
        activity.checkConfirmPassword();
    }

    /**
     * When hiding the error, the message argument is ignored and the old text stays in the hidden
     * view; only the background and visibility change. The two methods below follow the same
     * pattern for the other inputs.
     */
    public final void setConfirmError(boolean showError, String message)
    {
        if (showError) {
            confirmPwdEdit.setBackgroundResource(R.drawable.select_bg_error);
            confirmPwdError.setText(message);
            confirmPwdError.setVisibility(View.VISIBLE);
        }
        else{
            confirmPwdEdit.setBackgroundResource(R.drawable.select_bg);
            confirmPwdError.setVisibility(View.GONE);
        }
    }

    public final void setNewPwdError(boolean showError, String message)
    {
        if (showError) {
            newPwdEdit.setBackgroundResource(R.drawable.select_bg_error);
            newPwdError.setText(message);
            newPwdError.setVisibility(View.VISIBLE);
        }
        else{
            newPwdEdit.setBackgroundResource(R.drawable.select_bg);
            newPwdError.setVisibility(View.GONE);
        }
    }

    public final void setOldPwdError(boolean showError, String message)
    {
        if (showError) {
            oldPwdEdit.setBackgroundResource(R.drawable.select_bg_error);
            oldPwdError.setText(message);
            oldPwdError.setVisibility(View.VISIBLE);
        }
        else{
            oldPwdEdit.setBackgroundResource(R.drawable.select_bg);
            oldPwdError.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the ready state from the three flags on every call. The checks that change a
     * flag, such as checkConfirmPassword, call it last.
     */
    public final void updateSubmitButton()
    {
        if (oldPwdValid && newPwdValid && confirmPwdMatch) {
            submitButton.setBackground(getDrawable(R.drawable.btn_style_big_selector));
            submitEnabled = true;
        } else {
            submitButton.setBackground(getDrawable(R.drawable.btn_style_big_unclickable));
            submitEnabled = false;
        }
    }

    /**
     * Compares the confirm field with the new password on each change. For example, new "abc" with
     * confirm "abd" clears confirmPwdMatch and shows the mismatch message, while identical text
     * sets it and hides the error. An empty confirm field hides both the error and the clear
     * button and counts as not matching.
     */
    public final void checkConfirmPassword()
    {
        String newPassword = StringUtils.getText(newPwdEdit);
        String confirmPassword = StringUtils.getText(confirmPwdEdit);
        if (!TextUtils.isEmpty(confirmPassword)) {
            confirmPwdClearButton.setVisibility(View.VISIBLE);
        } else {
            confirmPwdClearButton.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(confirmPassword)) {
            if (!newPassword.equals(confirmPassword)) {
                confirmPwdMatch = false;
                // The server-supplied rule text is used only after the rules have loaded; reading
                // pwdRules before that would use a field that was never set.
                if (rulesLoaded) {
                    setConfirmError(true,pwdRules.getConfirmPwdSame());
                } else {
                    String errMsg = getResources().getString(R.string.confirm_pwd_not_same);
                    setConfirmError(true, errMsg);
                }
            } else {
                confirmPwdMatch = true;
                setConfirmError(false,"");
            }
        } else {
            setConfirmError(false,"");
            confirmPwdMatch = false;
        }
        // Called on every path so the button style follows the new confirmPwdMatch value.
        updateSubmitButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_password_activity);

        Toolbar topBar = findViewById(R.id.toolbar);
        setSupportActionBar(topBar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        pwdService = new ApiClient(getApplicationContext());

        oldPwdError = (TextView) findViewById(R.id.old_pwd_error);
        newPwdError = (TextView) findViewById(R.id.new_pwd_error);
        confirmPwdError = (TextView) findViewById(R.id.confirm_pwd_error);
        oldPwdError.setVisibility(View.GONE);
        newPwdError.setVisibility(View.GONE);
        confirmPwdError.setVisibility(View.GONE);

        loadingView = (ImageView) findViewById(R.id.waiting_loading);

        oldPwdEdit = (EditText) findViewById(R.id.old_password);
        newPwdEdit = (EditText) findViewById(R.id.new_password);
        confirmPwdEdit = (EditText) findViewById(R.id.confirm_pwd_input);

        oldPwdClearButton = (ImageView)findViewById(R.id.old_pwd_clear_btn);
        newPwdClearButton = (ImageView)findViewById(R.id.new_pwd_clear_btn);
        confirmPwdClearButton = (ImageView)findViewById(R.id.confirm_pwd_clear_btn);
        oldPwdClearButton.setVisibility(View.GONE);
        newPwdClearButton.setVisibility(View.GONE);
        confirmPwdClearButton.setVisibility(View.GONE);

        submitButton = (LoadingButton) findViewById(R.id.btn_submit);

        ruleHint1 = (TextView) findViewById(R.id.confirm_pwd_msg_1);
        ruleHint2 = (TextView) findViewById(R.id.confirm_pwd_msg_2);
        ruleHint3 = (TextView) findViewById(R.id.confirm_pwd_msg_3);

        // Missing AUTHURL or CUSTOMERID keys fall back to an empty string rather than null, so the
        // request always gets two strings.
        HashMap<String, String> loginData = (HashMap<String, String>) AppPrefs.getLoginData();
        String auth_url = loginData.containsKey("AUTHURL") ? loginData.get("AUTHURL") : "";
        String customer_id = loginData.containsKey("CUSTOMERID") ? loginData.get("CUSTOMERID") : "";

        loadingView.setVisibility(View.VISIBLE);
        oldPwdEdit.setVisibility(View.GONE);
        newPwdEdit.setVisibility(View.GONE);
        confirmPwdEdit.setVisibility(View.GONE);
        ruleHint1.setVisibility(View.INVISIBLE);
        ruleHint2.setVisibility(View.INVISIBLE);
        ruleHint3.setVisibility(View.INVISIBLE);
        submitButton.setVisibility(View.INVISIBLE);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.loading_circle);
        LinearInterpolator interpolator = new LinearInterpolator();
        anim.setInterpolator(interpolator);
        loadingView.startAnimation(anim);

        // The callback is given this activity, and rulesLoaded is still false at this point.
        pwdService.requestPwdRules(auth_url,customer_id, new ChangePwdRuleCallback(this));

        // Applies the unclickable style at start, since all three flags are still false.
        updateSubmitButton();
        oldPwdClearButton.setOnClickListener(new OldPwdClearListener(this));
        newPwdClearButton.setOnClickListener(new NewPwdClearListener(this));
        confirmPwdClearButton.setOnClickListener(new ConfirmPwdClearListener(this));
        oldPwdEdit.addTextChangedListener(new OldPwdWatcher(this));
        newPwdEdit.addTextChangedListener(new NewPwdWatcher(this));
        confirmPwdEdit.addTextChangedListener(new ConfirmPwdWatcher(this));
        submitButton.setOnClickListener(new SubmitClickListener(this));
    }

    /**
     * Returns true for every item, so the menu event is always consumed, and only Home closes the
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }

    @Override
    public void onResult(ResponseResult resultDto) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("cpa showChangePWDResult resultDto:" + resultDto);
                int curCode = resultDto.getCode();
                String curContent = resultDto.getContent();
                // A 502 keeps the button in its loading state because the request is retried
                // below.
                if (curCode != 502) {
                    submitButton.stopLoading();
                }
                if(curCode == 200){
                    showPwdDialog(ChangePasswordActivity.this,false);
                }
                else {
                    if (curCode == AuthStatus.TIMEOUT.getValue()) {
                        ToastHelper.showToast(ChangePasswordActivity.this, R.string.timeout_auth);
                    } else if (curCode == AuthStatus.UNKNOWNHOST.getValue()) {
                        ToastHelper.showToast(ChangePasswordActivity.this, R.string.unknownhost_auth);
                    } else {
                        // Re-authenticates with the stored customer id and auth URL, passing this
                        // activity again as the listener, and returns without a toast. Note that
                        // the argument order here is id first, then URL.
                        if(curCode == 502) {
                            HashMap<String, String> loginData = (HashMap<String, String>) AppPrefs.getLoginData();
                            String customer_id = loginData.containsKey("CUSTOMERID") ? loginData.get("CUSTOMERID") : "";
                            String auth_url = loginData.containsKey("AUTHURL") ? loginData.get("AUTHURL") : "";
                            pwdService.reauthenticate(customer_id,auth_url, ChangePasswordActivity.this);
                            return;
                        }
                        else {
                            if (!TextUtils.isEmpty(curContent)) {
                                // For a 401 the reason code picks the outcome. Reason 1 shows the
                                // failure dialog and keeps this screen. Reasons 3 and 5 open the
                                // main screen with the force-offline or LDAP-change flag. Any
                                // other reason opens it with InvalidToken. The main screen class
                                // depends on AppFlags.appexEnabled.
                                if (resultDto.has401()) {
                                    int reasonCode = resultDto.getInvalidReasonCode();
                                    if (reasonCode == 1) {
                                        showPwdDialog(ChangePasswordActivity.this, true);
                                        return;
                                    }
                                    else if (reasonCode == 3) {
                                        Intent showForceOfflineDlgIntent = new Intent();
                                        if (AppFlags.appexEnabled) {
                                            showForceOfflineDlgIntent.setClass(getApplicationContext(), AppexMainActivity.class);
                                        } else {
                                            showForceOfflineDlgIntent.setClass(getApplicationContext(), MainActivity.class);
                                        }
                                        showForceOfflineDlgIntent.putExtra("ShowForceOfflineDlg", "1");
                                        startActivity(showForceOfflineDlgIntent);
                                        ChangePasswordActivity.this.finish();
                                        return;
                                    }
                                    else if (reasonCode == 5) {
                                        Intent ldapChangeDialogIntent = new Intent();
                                        if (AppFlags.appexEnabled) {
                                            ldapChangeDialogIntent.setClass(getApplicationContext(), AppexMainActivity.class);
                                        } else {
                                            ldapChangeDialogIntent.setClass(getApplicationContext(), MainActivity.class);
                                        }
                                        ldapChangeDialogIntent.putExtra("ShowLdapChangeDlg", "1");
                                        startActivity(ldapChangeDialogIntent);
                                        ChangePasswordActivity.this.finish();
                                        return;
                                    }
                                    else {
                                        Intent showChangePassDiaIntent = new Intent();
                                        if (AppFlags.appexEnabled) {
                                            showChangePassDiaIntent.setClass(getApplicationContext(), AppexMainActivity.class);
                                        } else {
                                            showChangePassDiaIntent.setClass(getApplicationContext(), MainActivity.class);
                                        }

                                        showChangePassDiaIntent.putExtra("InvalidToken", "1");
                                        startActivity(showChangePassDiaIntent);
                                        ChangePasswordActivity.this.finish();
                                    }
                                } else {
                                    // A non-401 error with content shows the server's text as is.
                                    ToastHelper.showToast(ChangePasswordActivity.this, curContent);
                                }
                            } else {
                                // An error with no content shows the formatted request_error
                                // string with the code and an empty second argument; for example,
                                // code 500 gives format(tipFormat, 500, "").
                                String tipFormat = getResources().getString(R.string.request_error);
                                String sysErr = String.format(tipFormat, curCode, "");
                                ToastHelper.showToast(ChangePasswordActivity.this, sysErr);
                            }
                        }
                    }
                }
            }
        }); // end runOnUiThread
    }

    /**
     * Called by the service side to end the button's loading state without a result.
     */
    @Override
    public void stopLoading() {
        submitButton.stopLoading();
    }
}
