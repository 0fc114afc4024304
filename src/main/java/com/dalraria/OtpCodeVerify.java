/*
 * Collects a six-digit one-time code across six single-character boxes, sends it with the login
 * data the launching Intent carried, and acts on the server's answer. onCreate copies the Intent
 * extras into fields and wires the boxes, buttons and dialogs. The verify tap builds the code and
 * calls ApiClient.login; the outcome arrives in onAuthStep, which runs on the UI thread. That
 * outcome can open the password-change screen, save session values to AppPrefs and open the main
 * screen, show a dialog, or finish with a result for the caller. The lost-phone dialog reports
 * back through onSessionInfo, and the copied fields are forwarded in every outgoing Intent.
 */
package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.account.AppFlags;
import app.account.BindResultDialog;
import app.account.ClipboardDismissListener;
import app.account.DeviceBindDialog;
import app.account.WaitingDialog;
import app.account.util.ApiClient;
import app.account.util.Logger;
import app.account.util.ToastHelper;
import app.callback.AuthStepListener;
import app.callback.PwdRuleListener;
import app.callback.SessionInfoListener;

import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.BindResult;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.view.LoadingButton;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import core.prefs.AppPrefs;

/**
 * OTP 二次认证 6 位数字验证码登录
 */
public class OtpCodeVerify extends BaseActivity implements AuthStepListener, SessionInfoListener {

    /**
     * Both stay null unless the launching Intent carries them. They are forwarded unchanged to the
     * SMS switch and the reset screen, and saved under AUTOLOGIN and AUTOLOGINOUT after a
     * successful login.
     */
    public String autoLogin;
    public String autoLoginOut;
    /**
     * Sent with the typed code in the login call, handed to WaitingDialog, and forwarded on switch
     * and reset; onCreate shows a warning toast when it is missing or empty.
     */
    public String otpMiddleToken;

    /**
     * When true, the lost-phone link is made invisible and gets no click listener.
     */
    public boolean hiddenLostPhone = false;

    /**
     * Each box holds one digit. The text watchers move focus forward and the key listeners move it
     * back on delete, so the six behave as a single code field.
     */
    public EditText otpInput1;
    public EditText otpInput2;
    public EditText otpInput3;
    public EditText otpInput4;
    public EditText otpInput5;
    public EditText otpInput6;

    /**
     * Its loading flag blocks a second submit while a request is running; onAuthStep and
     * stopLoading turn it off.
     */
    public LoadingButton verifyButton;
    /**
     * Null until showLostPhoneDialog creates it; onSessionInfo and stopLoading reach the dialog's
     * own button through this field.
     */
    public WaitingDialog waitingDialog;

    /**
     * The empty defaults remain whenever the launching Intent lacks the matching extra.
     */
    public String customerId = "";  //租户名称
    public String user = "";        //用户名称
    public String password = "";    //用户密码

    public String url = "";         //根域名
    public String identityProvider = "";

    /**
     * A new client is created on each verify tap; the callbacks reuse it for requestPwdRules and
     * reauthenticate.
     */
    public ApiClient loginPresenter;

    public String oauth2 = "";
    public String thirdPartyUser = "";
    /**
     * The SMS switch button is shown only when this contains "sms" and phoneNum is not empty.
     */
    public String default2FAMethod = "";
    public String phoneNum = "";
    public String smsUser = "";
    public String middleToken = "";
    /**
     * Read from the lowercase "otpkey" extra. On switch it is forwarded when non-empty; otherwise
     * hiddenLostPhone=false is sent instead.
     */
    public String otpKey = "";

    /**
     * Handles only request code 10006, the code used to open FirstLoginCPActivity. When that
     * screen returns OK with firstLoginSuccess, its Intent is passed on to this screen's caller
     * and this screen closes. Any other result leaves this screen open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10006) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("firstLoginSuccess")) {
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427367);

        // Shows the up arrow and hides the title; a tap on the arrow goes to
        // onOptionsItemSelected.
        Toolbar toolbar = findViewById(R.id.appex_toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);
        }
        

        // Each field is overwritten only when its extra is present, so absent extras leave the
        // defaults in place.
        final Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("autoLogin")) {
                autoLogin = intent.getStringExtra("autoLogin");
            }
            if (intent.hasExtra("autoLoginOut")) {
                autoLoginOut = intent.getStringExtra("autoLoginOut");
            }
            if (intent.hasExtra("otpMiddleToken")) {
                otpMiddleToken = intent.getStringExtra("otpMiddleToken");
            }
            // Defaults to false, so the lost-phone link is shown unless the caller asks to hide
            // it.
            hiddenLostPhone = intent.getBooleanExtra("hiddenLostPhone", false);

            if (intent.hasExtra("user")) {
                user = intent.getStringExtra("user");
            }
            if (intent.hasExtra("password")) {
                password = intent.getStringExtra("password");
            }
            if (intent.hasExtra("customerId")) {
                customerId = intent.getStringExtra("customerId");
            }

            if (intent.hasExtra("url")) {
                url = intent.getStringExtra("url");
            }
            if (intent.hasExtra("user")) {
                user = intent.getStringExtra("user");
            }

            if (intent.hasExtra("identityProvider")) {
                identityProvider = intent.getStringExtra("identityProvider");
            }
            if (intent.hasExtra("oauth2")) {
                oauth2 = intent.getStringExtra("oauth2");
            }
            if (intent.hasExtra("thirdPartyUser")) {
                thirdPartyUser = intent.getStringExtra("thirdPartyUser");
            }
            if (intent.hasExtra("default2FAMethod")) {
                default2FAMethod = intent.getStringExtra("default2FAMethod");
            }
            if (intent.hasExtra("phoneNum")) {
                phoneNum = intent.getStringExtra("phoneNum");
            }
            if (intent.hasExtra("smsUser")) {
                smsUser = intent.getStringExtra("smsUser");
            }
            if (intent.hasExtra("middleToken")) {
                middleToken = intent.getStringExtra("middleToken");
            }
            if (intent.hasExtra("otpkey")) {
                otpKey = intent.getStringExtra("otpkey");
            }
        }

        otpInput1 = findViewById(R.id.otp_input1);
        otpInput2 = findViewById(R.id.otp_input2);
        otpInput3 = findViewById(R.id.otp_input3);
        otpInput4 = findViewById(R.id.otp_input4);
        otpInput5 = findViewById(R.id.otp_input5);
        otpInput6 = findViewById(R.id.otp_input6);

        // Turns off long-press handling on every box.
        otpInput1.setLongClickable(false);
        otpInput2.setLongClickable(false);
        otpInput3.setLongClickable(false);
        otpInput4.setLongClickable(false);
        otpInput5.setLongClickable(false);
        otpInput6.setLongClickable(false);

        // The same debounce is used by all six delete listeners. lastKeyTime is shared, and a DEL
        // within keyDelayMillis (100 ms) of the last handled DEL is ignored. The listener does not
        // check the key action, so a press reaches it twice. Example: down at 1000 ms is handled
        // and lastKeyTime becomes 1000; up at 1060 ms gives 60 > 100, which is false, so it is
        // skipped. Returning false lets the EditText also process the key. The first box only
        // clears itself, because it has no box before it.
        otpInput1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastKeyTime > keyDelayMillis) {
                    if (i == KeyEvent.KEYCODE_DEL) {
                        if (otpInput1.getText().length() > 0) {
                            otpInput1.setText("");
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        // An empty box passes the delete back: focus moves to the previous box and that box is
        // cleared, so one DEL erases the last digit typed. A box holding a digit only clears
        // itself and keeps focus. Clearing gives length 0, so the previous box's watcher does not
        // push focus forward again.
        otpInput2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastKeyTime > keyDelayMillis) {
                    if (i == KeyEvent.KEYCODE_DEL) {
                        if (otpInput2.getText().length() == 0) {
                            otpInput2.clearFocus();
                            otpInput1.requestFocus();
                            otpInput1.setText("");
                        } else if (otpInput2.getText().length() > 0) {
                            otpInput2.setText("");
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        // Same pattern as the second box, stepping back to the second box.
        otpInput3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastKeyTime > keyDelayMillis) {
                    if (i == KeyEvent.KEYCODE_DEL) {
                        if (otpInput3.getText().length() == 0) {
                            otpInput3.clearFocus();
                            otpInput2.requestFocus();
                            otpInput2.setText("");
                        } else if (otpInput3.getText().length() > 0) {
                            otpInput3.setText("");
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        otpInput4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastKeyTime > keyDelayMillis) {
                    if (i == KeyEvent.KEYCODE_DEL) {
                        if (otpInput4.getText().length() == 0) {
                            otpInput4.clearFocus();
                            otpInput3.requestFocus();
                            otpInput3.setText("");
                        } else if (otpInput4.getText().length() > 0) {
                            otpInput4.setText("");
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        otpInput5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastKeyTime > keyDelayMillis) {
                    if (i == KeyEvent.KEYCODE_DEL) {
                        if (otpInput5.getText().length() == 0) {
                            otpInput5.clearFocus();
                            otpInput4.requestFocus();
                            otpInput4.setText("");
                        } else if (otpInput5.getText().length() > 0) {
                            otpInput5.setText("");
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                }

                return false;
            }
        });

        // On the last box, a delete on an empty box steps back to the fifth and clears it.
        otpInput6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastKeyTime > keyDelayMillis) {
                    if (i == KeyEvent.KEYCODE_DEL) {
                        if (otpInput6.getText().length() == 0) {
                            otpInput6.clearFocus();
                            otpInput5.requestFocus();
                            otpInput5.setText("");
                        } else if (otpInput6.getText().length() > 0) {
                            otpInput6.setText("");
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        // Focus moves on only when the box holds exactly one character. A clear (length 0)
        // therefore never moves focus. The sixth box has no watcher, so focus stays there and the
        // code is not sent until the verify button is tapped.
        otpInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 1) {
                    otpInput1.clearFocus();
                    otpInput2.requestFocus();
                }
            }
        });

        otpInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 1) {
                    otpInput2.clearFocus();
                    otpInput3.requestFocus();
                }
            }
        });

        otpInput3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 1) {
                    otpInput3.clearFocus();
                    otpInput4.requestFocus();
                }
            }
        });

        otpInput4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 1) {
                    otpInput4.clearFocus();
                    otpInput5.requestFocus();
                }
            }
        });

        otpInput5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 1) {
                    otpInput5.clearFocus();
                    otpInput6.requestFocus();
                }
            }
        });

        // When the link is hidden it is INVISIBLE rather than GONE, so it still takes its space in
        // the layout.
        TextView lostPhoneBtn = findViewById(R.id.btn_lost_phone);
        if (hiddenLostPhone) {
            lostPhoneBtn.setVisibility(View.INVISIBLE);
        } else {
            lostPhoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLostPhoneDialog(OtpCodeVerify.this);
                }
            });
        }

        verifyButton = findViewById(R.id.btn_bind_verify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while a request is running is ignored.
                if (verifyButton.loading) return;

                // Only the combined length is checked, not the digits. Example: if the fourth box
                // is empty the string has 5 characters, so a toast is shown and nothing is sent.
                String otp = String.format("%s%s%s%s%s%s", otpInput1.getText(), otpInput2.getText(), otpInput3.getText(), otpInput4.getText(), otpInput5.getText(), otpInput6.getText());
                if (otp.length() != 6) {
                    ToastHelper.showToast(OtpCodeVerify.this, 2131755208);
                    return;
                }

                // The spinner starts before the request. onAuthStep stops it on errors, except
                // code 502, which reauthenticates.
                verifyButton.startLoading();
                loginPresenter = new ApiClient(OtpCodeVerify.this);

                // The identityProvider header is added only when the field is non-empty.
                HashMap<String, String> headers = new HashMap<>();
                if (identityProvider != null && !identityProvider.isEmpty()) {
                    headers.put("identityProvider", identityProvider);
                }

                // The OTPTOKEN preference is set to "1" before every submit; this class writes it
                // and never reads it.
                AppPrefs.putString("OTPTOKEN", "1");

                // The customer id for the request comes from the CUSTOMERIDSTR preference, not
                // from the customerId extra; that field is used for dialogs and reauthenticate.
                String customerid = AppPrefs.getString("CUSTOMERIDSTR", "");
                // The typed code and otpMiddleToken go into the login call with this activity
                // passed in; onAuthStep handles the response.
                loginPresenter.login(customerid, password, user, url, null, OtpCodeVerify.this, otp, otpMiddleToken, true, LoginUIStyle.USERNAME_UI, false, null, headers, null, null, null);
            }
        });


        Button switchSMSAuth = findViewById(R.id.btn_switch_otp);
        if (this.default2FAMethod.contains("sms") && !"".equals(phoneNum)) {
            switchSMSAuth.setVisibility(View.VISIBLE);
        } else {
            switchSMSAuth.setVisibility(View.INVISIBLE);
        }
        switchSMSAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the caller instead of opening the SMS screen directly, carrying the
                // "switchSMS" flag and all state. The user goes out under "otpUser" and smsUser
                // under "username", which differ from the keys this screen reads.
                Intent intent = new Intent();
                intent.putExtra("switchSMS", "1");

                intent.putExtra("otpMiddleToken", otpMiddleToken);
                intent.putExtra("autoLoginOut", autoLoginOut);
                intent.putExtra("autoLogin", autoLogin);

                intent.putExtra("otpUser", user);
                intent.putExtra("password", password);
                intent.putExtra("url", url);
                intent.putExtra("customerId", customerId);
                intent.putExtra("thirdPartyUser", thirdPartyUser);
                intent.putExtra("oauth2", oauth2);
                intent.putExtra("identityProvider", identityProvider);
                intent.putExtra("phoneNum", phoneNum);
                intent.putExtra("username", smsUser);
                intent.putExtra("middleToken", middleToken);
                intent.putExtra("default2FAMethod", default2FAMethod);
                if (!otpKey.isEmpty()) {
                    intent.putExtra("otpkey", otpKey);
                } else {
                    intent.putExtra("hiddenLostPhone", false);
                }

                // RESULT_OK with switchSMS lets the caller tell this apart from the 1108/1112/1025
                // results, which carry "content".
                OtpCodeVerify.this.setResult(Activity.RESULT_OK, intent);
                OtpCodeVerify.this.finish();
            }
        });

        // Missing values only trigger a toast. The screen stays usable and the verify button still
        // submits.
        if (oauth2 == null || oauth2.isEmpty()
                || autoLogin == null || autoLogin.isEmpty()
                || otpMiddleToken == null || otpMiddleToken.isEmpty()
                || user == null || user.isEmpty()
                || url == null || url.isEmpty()) {
            ToastHelper.showToast(this, 2131755207);
        }

        // The keyboard is shown 200 ms after focus is set. The task runs once on the Timer's own
        // thread and then cancels the timer so its thread ends.
        otpInput1.requestFocus();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                }
                timer.cancel();
            }
        }, 200);
    }

    /**
     * Home clears the boxes and closes without setResult, so the caller gets RESULT_CANCELED. The
     * method returns true for every menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            clearOtpInputs();
            finish();
        }

        return true;
    }

    /**
     * Setting each box to "" triggers the watchers with length 0, so no focus jump happens before
     * focus returns to the first box.
     */
    public final void clearOtpInputs() {
        otpInput1.setText("");
        otpInput2.setText("");
        otpInput3.setText("");
        otpInput4.setText("");
        otpInput5.setText("");
        otpInput6.setText("");
        otpInput5.clearFocus();
        otpInput1.requestFocus();
    }

    /**
     * Stores the dialog in waitingDialog so onSessionInfo and stopLoading can reach it. The dialog
     * is 85% of the screen width; for example, 1080 px gives 918 px. It is shown only while the
     * activity is not finishing, and a BadTokenException is logged instead of crashing.
     */
    public static void showLostPhoneDialog(OtpCodeVerify verify) {
        verify.waitingDialog = new WaitingDialog(verify, verify.otpMiddleToken, verify.url, verify.customerId);
        Window window = verify.waitingDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.width = (int) (verify.getResources().getDisplayMetrics().widthPixels * 0.85);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(attr);
        }
        if (!verify.isFinishing()) {
            try {
                verify.waitingDialog.show();
            } catch (WindowManager.BadTokenException e1) {
                Logger.error(verify.getString(2131755083, e1.getMessage()));
            }
        }
    }

    /**
     * Opened from the 401 "binding" case with the device id as user. The dismiss listener is set
     * after show(), using the same title and user.
     */
    public static void showAuthDialog(OtpCodeVerify verify, String title, String user, String customerId, String message) {
        final Dialog dialog = new DeviceBindDialog(verify, title, customerId, message);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.width = (int) (verify.getResources().getDisplayMetrics().widthPixels * 0.85);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(attr);
        }
        if (!verify.isFinishing()) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e1) {
                Logger.error(verify.getString(2131755083, e1.getMessage()));
            }
        }


        dialog.setOnDismissListener(new ClipboardDismissListener(verify, title, user));
    }

    /**
     * Opened for server contents containing 1127 or 1128, with the matching BindResult value.
     */
    public static void showBindResultDialog(OtpCodeVerify verify, BindResult bindResult) {
        BindResultDialog bindResultDialog = new BindResultDialog(verify, bindResult);
        Window window = bindResultDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.width = (int) (verify.getResources().getDisplayMetrics().widthPixels * 0.85);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(attr);
        }
        if (!verify.isFinishing()) {
            try {
                bindResultDialog.show();
            } catch (WindowManager.BadTokenException e1) {
                Logger.error(verify.getString(2131755083, e1.getMessage()));
            }
        }
    }

    /**
     * Handles the lost-phone flow on the UI thread. On 200 it dismisses the dialog and opens
     * OtpActivity with reset=true and the new token, key and user. It then finishes without
     * setting a result. Any other code is turned into a message or a retry.
     */
    @Override
    public void onSessionInfo(final int code, final String content, final String otpMiddleToken, final String userOtp, final String otpKey) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == 200) {
                    waitingDialog.dismiss();

                    Intent intent = new Intent();
                    intent.putExtra("otpMiddleToken", otpMiddleToken);
                    intent.putExtra("otpkey", otpKey);
                    intent.putExtra("user", userOtp);
                    intent.putExtra("password", password);
                    intent.putExtra("url", url);
                    intent.putExtra("customerId", customerId);
                    intent.putExtra("reset", true);
                    intent.putExtra("identityProvider", identityProvider);
                    intent.putExtra("oauth2", oauth2);
                    intent.putExtra("autoLogin", autoLogin);
                    intent.putExtra("autoLoginOut", autoLoginOut);
                    intent.setClass(getApplicationContext(), OtpActivity.class);
                    startActivity(intent);
                    OtpCodeVerify.this.finish();
                } else {
                    // For 502 the dialog button keeps spinning, because reauthenticate follows.
                    if (code != 502) {
                        waitingDialog.loadingButton.stopLoading();
                    }

                    if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                        ToastHelper.showToast(OtpCodeVerify.this, 2131755185);
                    } else if (code == AuthStatus.CONNECTERROR.getValue()) {
                        ToastHelper.showToast(OtpCodeVerify.this, 2131755187);
                    } else if (code == AuthStatus.JSONERROR.getValue()) {
                        ToastHelper.showToast(OtpCodeVerify.this, 2131755175);
                    } else if (code == AuthStatus.TIMEOUT.getValue()) {
                        ToastHelper.showToast(OtpCodeVerify.this, 2131755169);
                    } else if (code == 502) {
                        // Reauthenticates with this activity passed in, using the customerId and
                        // url from the Intent.
                        loginPresenter.reauthenticate(customerId, url, OtpCodeVerify.this);
                    } else {
                        Logger.debug(content);

                        // UNKNOWNERROR fills the format template with the code and content. Other
                        // codes show the server content as-is, or the template with an empty
                        // detail when there is none.
                        if (code == AuthStatus.UNKNOWNERROR.getValue()) {
                            String limit = getResources().getString(2131755174);
                            ToastHelper.showToast(OtpCodeVerify.this, String.format(limit, code, content));
                        } else {
                            if (content != null && content.length() != 0) {
                                ToastHelper.showToast(OtpCodeVerify.this, content);
                            } else {
                                String limit = getResources().getString(2131755174);
                                ToastHelper.showToast(OtpCodeVerify.this, String.format(limit, code, ""));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Both callbacks are required by the listener interfaces and do nothing on this screen.
     */
    @Override
    public void onAuthError(String s) {
    }

    @Override
    public void onForgetPasswordEnabled(boolean enabled) {
    }

    /**
     * The debounce window and last-handled time for the delete listeners. Both are instance
     * fields, so they are set before onCreate runs.
     */
    public final Integer keyDelayMillis = 100;
    public long lastKeyTime = 0L;

    /**
     * Runs on the UI thread because the listener may be called from elsewhere. Code 0 means the
     * server accepted the code; any other value is an error, mapped to a toast, a dialog, a retry,
     * or a result for the caller.
     */
    @Override
    public void onAuthStep(final AuthStep authStep, final AuthMethod method, final ResponseResult resDto, final String customerId, final String password, final String user, final String url, final String sn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("otp doWithAuthResult resDto:" + resDto);
                int code = resDto.getCode();
                String content = resDto.getContent();

                // Code 0 keeps the spinner: the paths that leave this screen don't need it, and
                // the failing branches inside case 0 stop it themselves.
                if (code != 0 && code != 502) {
                    verifyButton.stopLoading();
                }

                switch (code) {
                    case 0: { //认证成功
                        try {
                            // A response that is not a JSON object makes the cast throw. The catch
                            // below then shows the same toast as a response without
                            // X-LW-AUTH-HEADER.
                            JSONTokener jsonParser = new JSONTokener(content);
                            JSONObject loginObj = (JSONObject) jsonParser.nextValue();
                            // A success counts only when the response has the X-LW-AUTH-HEADER
                            // token.
                            if (loginObj.has("X-LW-AUTH-HEADER")) {
                                Boolean needResetPassword = false;
                                String needResetPasswordReasonCn = "";
                                String needResetPasswordReasonEn = "";

                                // needResetPassword defaults to false. The two reason texts are
                                // read only when the flag key is present, and otherwise stay
                                // empty.
                                if (loginObj.has("needResetPassword")) {
                                    needResetPassword = loginObj.getBoolean("needResetPassword");
                                    Logger.debug("return needResetPassword");
                                    if (loginObj.has("needResetPasswordReasonCn")) {
                                        needResetPasswordReasonCn = loginObj.getString("needResetPasswordReasonCn");
                                    }
                                    if (loginObj.has("needResetPasswordReasonEn")) {
                                        needResetPasswordReasonEn = loginObj.getString("needResetPasswordReasonEn");
                                    }
                                } else {
                                    Logger.debug("no-return needResetPassword");
                                }

                                Logger.debug("needResetPassword:" + needResetPassword);

                                if (needResetPassword) {
                                    // Reset path: only the URL, token, OUTERAUTH and
                                    // THIRD_PARTY_USER are saved. THIRD_PARTY_USER is blank when
                                    // oauth2 is "0". The verify button stays in its loading state
                                    // here.
                                    HashMap<String, String> authParams = new HashMap<>();
                                    authParams.put("AUTHURL", url);
                                    authParams.put("TOKEN", loginObj.getString("X-LW-AUTH-HEADER"));
                                    authParams.put("OUTERAUTH", oauth2);
                                    authParams.put("THIRD_PARTY_USER", "0".equals(oauth2) ? "" : thirdPartyUser);
                                    AppPrefs.saveMap(authParams);

                                    Logger.debug("begin req pwd rule");

                                    // Final copies so the anonymous listener can capture the
                                    // reason texts.
                                    final String reasonCn = needResetPasswordReasonCn;
                                    final String reasonEn = needResetPasswordReasonEn;
                                    // The rule callback ignores its code and msg. It opens
                                    // FirstLoginCPActivity with whatever pwdRule it gets, and
                                    // onActivityResult picks up the result under 10006.
                                    loginPresenter.requestPwdRules(url, customerId, new PwdRuleListener() {
                                        @Override
                                        public void onPwdRules(final FirstPwdRuleArr pwdRule, int code, String msg) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Logger.debug("cryptographicRule pwdRule:" + pwdRule);
                                                    Intent intent = new Intent();
                                                    intent.setClass(OtpCodeVerify.this, FirstLoginCPActivity.class);
                                                    intent.putExtra("ChangePWDType", "1");
                                                    intent.putExtra("pwdRule", pwdRule);
                                                    intent.putExtra("needResetPasswordReasonCn", reasonCn);
                                                    intent.putExtra("needResetPasswordReasonEn", reasonEn);
                                                    startActivityForResult(intent, 10006);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    Logger.warn(getString(2131755501, user));
                                    HashMap<String, String> authParams = new HashMap<>();
                                    // allowChangePass is saved as "1" or "0", and as "1" when the
                                    // response lacks the key.
                                    if (loginObj.has("allowChangePass")) {
                                        authParams.put("allowChangePass", loginObj.getBoolean("allowChangePass") ? "1" : "0");
                                    } else {
                                        authParams.put("allowChangePass", "1");
                                    }

                                    authParams.put("USERNAME", user);
                                    // An empty or null password is saved as "*****".
                                    authParams.put("PASSWORD", (password == null || password.isEmpty()) ? "*****" : password);
                                    authParams.put("CUSTOMERID", customerId);
                                    authParams.put("AUTHURL", url);
                                    authParams.put("TOKEN", loginObj.getString("X-LW-AUTH-HEADER"));
                                    authParams.put("AUTOLOGIN", autoLogin);
                                    authParams.put("AUTOLOGINOUT", autoLoginOut);
                                    authParams.put("SN", sn);
                                    authParams.put("OUTERAUTH", oauth2);
                                    authParams.put("THIRD_PARTY_USER", "0".equals(oauth2) ? "" : thirdPartyUser);

                                    // Each recovery code gets a "· " prefix, then the last 2
                                    // characters are cut. Example: ["a","b"] builds "· a\n· b\n·
                                    // ", which becomes "· a\n· b\n". With an empty array the saved
                                    // value is an empty string, because the builder starts
                                    // non-empty.
                                    if (loginObj.has("otpRecoverCode")) {
                                        JSONArray array = loginObj.getJSONArray("otpRecoverCode");
                                        StringBuilder builder = new StringBuilder();
                                        builder.append("· ");
                                        for (int i = 0; i < array.length(); i++) {
                                            builder.append(array.get(i));
                                            builder.append("\n· ");
                                        }
                                        if (builder.length() != 0) {
                                            authParams.put("OTP_RECOVERY_CODE", builder.substring(0, builder.length() - 2));
                                        }
                                    }

                                    AppPrefs.saveMap(authParams);

                                    // Pending toasts are cancelled before leaving.
                                    // AppFlags.appexEnabled picks the main screen. This screen and
                                    // the login screen in BaseLoginActivity.instance are both
                                    // finished.
                                    ToastHelper.cancel();
                                    Intent intent = new Intent();
                                    if (AppFlags.appexEnabled) {
                                        intent.setClass(getApplicationContext(), AppexMainActivity.class);
                                    } else {
                                        intent.setClass(getApplicationContext(), MainActivity.class);
                                    }
                                    startActivity(intent);

                                    OtpCodeVerify.this.finish();
                                    if (BaseLoginActivity.instance != null) {
                                        BaseLoginActivity.instance.finish();
                                    }
                                }
                            } else {
                                // The response parsed but lacks the token, so the spinner is
                                // stopped and the response is logged.
                                verifyButton.stopLoading();
                                Logger.error(getString(2131755072) + content);
                                ToastHelper.showToast(OtpCodeVerify.this, 2131755175);
                            }
                        } catch (Exception e) {
                            verifyButton.stopLoading();
                            Logger.error(getString(2131755072) + content + " " + e.getMessage());
                            ToastHelper.showToast(OtpCodeVerify.this, 2131755175);
                        }
                        break;
                    }
                    default: {
                        // Same transport-error mapping as onSessionInfo, with extra routing on the
                        // response content.
                        if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                            ToastHelper.showToast(OtpCodeVerify.this, 2131755185);
                        } else if (code == AuthStatus.CONNECTERROR.getValue()) {
                            ToastHelper.showToast(OtpCodeVerify.this, 2131755187);
                        } else if (code == AuthStatus.JSONERROR.getValue()) {
                            ToastHelper.showToast(OtpCodeVerify.this, 2131755175);
                        } else if (code == AuthStatus.TIMEOUT.getValue()) {
                            ToastHelper.showToast(OtpCodeVerify.this, 2131755169);
                        } else if (code == 502) {
                            loginPresenter.reauthenticate(customerId, url, OtpCodeVerify.this);
                        } else {
                            Logger.debug(getString(2131755500, code, user, customerId));
                            Logger.debug(content);

                            if (code == AuthStatus.UNKNOWNERROR.getValue()) {
                                String limit = getResources().getString(2131755174);
                                ToastHelper.showToast(OtpCodeVerify.this, String.format(limit, code, content));
                            } else {
                                if (content != null && content.length() != 0) {
                                    // Codes are found by substring, and the order matters. Content
                                    // containing "401" takes that branch even if it also contains
                                    // 1108 or 1127.
                                    if (content.contains("401")) {
                                        // Saves ApiClient.lastRecoverCode when non-empty. It then
                                        // shows the device-bind dialog with ApiClient's last title
                                        // and message and this device's id.
                                        if (content.contains("binding")) {
                                            String rCode = ApiClient.lastRecoverCode;
                                            if (rCode != null && !rCode.isEmpty()) {
                                                AppPrefs.putString("OTP_RECOVERY_CODE", rCode);
                                            }

                                            String title = ApiClient.lastTitle;
                                            String message = ApiClient.lastMessage;
                                            String savedUser = AppPrefs.getDeviceId(OtpCodeVerify.this);
                                            showAuthDialog(OtpCodeVerify.this, title, savedUser, customerId, message);
                                        } else {
                                            ToastHelper.showToast(OtpCodeVerify.this, 2131755190);
                                        }
                                    } else if (content.contains("1108")) {
                                        Intent intentContent = new Intent();
                                        intentContent.putExtra("content", content);
                                        setResult(RESULT_OK, intentContent);
                                        finish();
                                    } else if (content.contains("1127")) {
                                        showBindResultDialog(OtpCodeVerify.this, BindResult.APPLY_PROCESS);
                                    } else if (content.contains("1128")) {
                                        showBindResultDialog(OtpCodeVerify.this, BindResult.DEVICE_DISABLED);
                                    } else if (content.contains("1112") || content.contains("1025")) {
                                        Intent intentContent = new Intent();
                                        intentContent.putExtra("content", content);
                                        setResult(RESULT_OK, intentContent);
                                        finish();
                                    } else {
                                        ToastHelper.showToast(OtpCodeVerify.this, content);
                                    }
                                } else {
                                    String limit = getResources().getString(2131755174);
                                    ToastHelper.showToast(OtpCodeVerify.this, String.format(limit, code, ""));
                                }
                            }
                        }
                    }
                }

                // Every non-zero code clears the six boxes, including 502 and the dialog cases. On
                // success the boxes keep their digits.
                if (code != 0) {
                    resetInputs(OtpCodeVerify.this);
                }
            }
        });

    }

    /**
     * Static wrapper that onAuthStep uses to clear the boxes.
     */
    public static void resetInputs(OtpCodeVerify otpCodeVerify) {
        otpCodeVerify.clearOtpInputs();
    }

    /**
     * Stops both spinners. The verify button is stopped only if it is loading, and the dialog
     * button only if the lost-phone dialog has been created.
     */
    @Override
    public void stopLoading() {
        LoadingButton verifyButton = this.verifyButton;
        if (verifyButton.loading) {
            verifyButton.stopLoading();
        }
        WaitingDialog waitingDialog = this.waitingDialog;
        if (waitingDialog != null) {
            waitingDialog.loadingButton.stopLoading();
        }
    }
}
