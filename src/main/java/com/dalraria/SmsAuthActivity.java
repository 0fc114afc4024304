/*
 * Runs the SMS second step of a login: the user asks for a code, types it in, and the activity
 * submits it through ApiClient and acts on the result. onCreate copies intent extras into fields
 * and wires three controls. The send link posts a send request whose result comes back through
 * handler to MessageCallback, and a 60-second ResendTimer locks the link meanwhile. The login
 * result arrives in onAuthStep. It either saves session values to AppPrefs and opens the main
 * screen, fetches password rules and opens FirstLoginCPActivity, returns a code to the caller
 * through setResult, or posts a message that shows a toast.
 */
package com.dalraria;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.account.AppFlags;
import app.callback.AuthStepListener;
import app.callback.PwdRuleListener;
import app.account.util.ApiClient;
import app.account.util.Logger;
import app.account.util.ToastHelper;

import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.view.LoadingButton;

import java.util.HashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

import core.prefs.AppPrefs;

/**
 * Registers itself as the AuthStepListener on the login call, so ApiClient reports the outcome of
 * the submitted code back into onAuthStep.
 */
public class SmsAuthActivity extends BaseActivity implements AuthStepListener {

    public EditText codeInput;
    public LoadingButton submitButton;
    public TextView sendCodeView;

    /**
     * Filled from intent extras in onCreate. phoneNum and autoLogin start as empty strings so they
     * are non-null when their extra is absent, while the others stay null in that case.
     */
    public String phoneNum="", customerId, username, password, url, middleToken, autoLogin="";
    /**
     * Guards the send link: set false on a send click and set back to true only by
     * resetSendButton, which runs when the timer finishes or sending fails.
     */
    public boolean canResend = true;
    /**
     * Kept so the countdown can be cancelled when a send fails and in onDestroy.
     */
    public ResendTimer resendTimer;

    // otp pass through
    public String otpUser="", otpMiddleToken;
    /**
     * These fields and the ones above are handed back unchanged in the result intent when the user
     * switches to the authenticator step.
     */
    public String autoLoginOut;
    public String thirdPartyUser = "";
    public String oauth2 = "";
    public String identityProvider = "";
    /**
     * Controls whether the authenticator button is visible, and is passed back on the switch.
     */
    public String default2FAMethod="";
    /**
     * When non-empty it is returned as "otpkey". When empty, hiddenLostPhone=false is returned
     * instead.
     */
    public String otpKey = "";

    /**
     * Built without a looper argument, so it binds to the thread that constructs the activity.
     * Messages sent by ApiClient and by onAuthStep are therefore handled by MessageCallback on
     * that thread.
     */
    public final Handler handler = new Handler(new MessageCallback());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_auth_sms);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow shown here is handled in onOptionsItemSelected, which clears the input and
        // finishes.
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        Intent intent = getIntent();
        // Each extra overwrites its field only when present, so the field initializers above
        // remain the defaults for absent extras.
        if (null != intent) {

            if (intent.hasExtra("phoneNum")) {
                phoneNum = intent.getStringExtra("phoneNum");
            }
            if (intent.hasExtra("customerId")) {

                customerId = intent.getStringExtra("customerId");
            }

            if (intent.hasExtra("username")) {
                username = intent.getStringExtra("username");
            }

            if (intent.hasExtra("url")) {
                url = intent.getStringExtra("url");
            }

            if (intent.hasExtra("password")) {
                password = intent.getStringExtra("password");
            }

            if (intent.hasExtra("middleToken")) {
                middleToken = intent.getStringExtra("middleToken");
            }

            if (intent.hasExtra("autoLogin")) {
                autoLogin = intent.getStringExtra("autoLogin");
            }

            if (intent.hasExtra("otpMiddleToken")) {
                otpMiddleToken = intent.getStringExtra("otpMiddleToken");
            }

            if (intent.hasExtra("autoLoginOut")) {
                autoLoginOut = intent.getStringExtra("autoLoginOut");
            }

            if (intent.hasExtra("otpUser")) {
                otpUser = intent.getStringExtra("otpUser");
            }

            if (intent.hasExtra("thirdPartyUser")) {
                thirdPartyUser = intent.getStringExtra("thirdPartyUser");
            }

            if (intent.hasExtra("oauth2")) {
                oauth2 = intent.getStringExtra("oauth2");
            }

            if (intent.hasExtra("identityProvider")) {
                identityProvider = intent.getStringExtra("identityProvider");
            }
            // The key is lowercase "otpkey", the same key written back in the authenticator
            // result.
            if (intent.hasExtra("otpkey")){
                otpKey = intent.getStringExtra("otpkey");
            }

            if (intent.hasExtra("hiddenLostPhone")){
                boolean hiddenLostPhone = intent.getBooleanExtra("hiddenLostPhone", false);
            }

            if(intent.hasExtra("default2FAMethod")){
                default2FAMethod=intent.getStringExtra("default2FAMethod");
            }
        }

        codeInput = (EditText) findViewById(R.id.input_otp_code);
        TextView phoneView = (TextView) findViewById(R.id.phone_view);
        phoneView.setText(phoneNum);

        submitButton = (LoadingButton)findViewById(R.id.submit_phone_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading flag blocks a second submit while a login request is in flight. It
                // is cleared at the start of onAuthStep or by the up arrow.
                if (submitButton.loading) {
                    return;
                }
                String smsCode = codeInput.getText().toString();
                // An empty code produces a toast and no request.
                if (smsCode.length() <=0) {
                    ToastHelper.showToast(SmsAuthActivity.this, R.string.tip_sms_code_null);
                } else {
                    submitButton.startLoading();
                    // Writes "0" under OTPTOKEN before every login attempt.
                    AppPrefs.putString("OTPTOKEN", "0");
                    // The customer id comes from the CUSTOMERIDSTR preference rather than the
                    // customerId extra. The typed code is passed as the SMS code, and this
                    // activity is the listener that receives the result.
                    new ApiClient(SmsAuthActivity.this).login(
                            AppPrefs.getString("CUSTOMERIDSTR", ""), SmsAuthActivity.this.password, SmsAuthActivity.this.username, SmsAuthActivity.this.url, null, SmsAuthActivity.this, smsCode,"", true, LoginUIStyle.USERNAME_UI, true, null, null, null, null, null);
                }
            }
        });

        sendCodeView = (TextView) findViewById(R.id.send_code_view);
        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("sms click send");
                // The link is made unclickable and grey at once, so a second tap before the
                // request returns does nothing.
                if (canResend){
                    canResend = false;
                    sendCodeView.setClickable(false);
                    sendCodeView.setTextColor(Color.GRAY);
                    if (null != url && !"".equals(url)) {
                        String sendUrl = url;
                        // The send URL replaces the last path segment of the auth URL. For
                        // example, "a/b/login" becomes "a/b/verification/send". A URL with no
                        // slash is used unchanged.
                        int index = url.lastIndexOf("/");
                        if (index != -1) {
                            sendUrl = sendUrl.substring(0, index) + "/verification/send";
                        }
                        // customerId must hold a decimal integer here, because Integer.parseInt
                        // throws on null or non-numeric text. The send result comes back to
                        // handler as a message with what 12288.
                        new ApiClient(getApplicationContext()).sendSmsCode(sendUrl, Integer.parseInt(customerId), username, phoneNum, true, middleToken, "", handler, null, true);
                        // Sixty seconds in one-second ticks. The label counts down and the link is
                        // re-enabled in onFinish.
                        resendTimer = new ResendTimer(60000, 1000);
                        resendTimer.start();
                    }else {
                        // With no auth URL configured there is nothing to send to, so only a toast
                        // is shown.
                        ToastHelper.showToast(SmsAuthActivity.this, R.string.tip_no_auth_url);
                        return;
                    }
                }
            }
        });

        Button otpButton = (Button) findViewById(R.id.authenticator_button);
        // INVISIBLE rather than GONE keeps the button's space in the layout when the default
        // method is not the authenticator.
        if(default2FAMethod.contains("authenticator")){
            otpButton.setVisibility(View.VISIBLE);
        }else {
            otpButton.setVisibility(View.INVISIBLE);
        }
        otpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                // switchOTP "1" tells the caller to switch to the authenticator step. The
                // remaining extras carry the login state across.
                intent.putExtra("switchOTP", "1");
                intent.putExtra("otpMiddleToken", otpMiddleToken);
                intent.putExtra("autoLoginOut", autoLoginOut);
                intent.putExtra("autoLogin", autoLogin);
                intent.putExtra("user", otpUser);
                intent.putExtra("password", SmsAuthActivity.this.password);
                intent.putExtra("url", url);
                intent.putExtra("customerId", customerId);
                intent.putExtra("thirdPartyUser", thirdPartyUser);
                intent.putExtra("oauth2", oauth2);
                intent.putExtra("identityProvider", identityProvider);
                intent.putExtra("phoneNum", phoneNum);
                intent.putExtra("smsUser", username);
                intent.putExtra("middleToken", middleToken);
                intent.putExtra("default2FAMethod",default2FAMethod);
                if(!otpKey.isEmpty()){
                    intent.putExtra("otpkey", otpKey);
                }else {
                    intent.putExtra("hiddenLostPhone",false);
                }
                // The result is set before finish so the caller receives it in its activity
                // result.
                setResult(RESULT_OK,intent);
                finish();

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow clears the code, stops the spinner and closes the screen. The method
        // returns true for every item, consuming all menu selections.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            codeInput.setText("");
            if (submitButton.loading) {
                submitButton.stopLoading();
            }
            finish();
        }
        return true;
    }

    public class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // A message with what 12288 carries the send result in its data bundle. Code 200 means
            // the code was sent. Any other code cancels the countdown and resets the link so the
            // user can retry immediately.
            if (msg.what == 12288) {
                Bundle bundle = msg.getData();
                int code = bundle.getInt("code");
                String content = bundle.getString("content");
                if (code == 200) {
                    Logger.info(SmsAuthActivity.this.getString(R.string.msg_sms_code_send_success));
                    ToastHelper.showToast(SmsAuthActivity.this, R.string.tip_pls_input_auth_code);
                } else {
                    if (null != resendTimer) {
                        resendTimer.cancel();
                    }
                    resetSendButton(SmsAuthActivity.this);
                    // Server content takes priority over the code. Without content, timeout and
                    // JSON-error codes map to their own tips. Any other code, for example 500, is
                    // formatted into tip_multi_auth_failed_info with an empty second argument.
                    if (content != null && !content.isEmpty()) {
                        Logger.error(SmsAuthActivity.this.getString(R.string.msg_sms_code_send_error)+content);
                        ToastHelper.showToast(SmsAuthActivity.this, content);
                    }else{
                        if(code == AuthStatus.TIMEOUT.getValue()){
                            ToastHelper.showToast(SmsAuthActivity.this, R.string.tip_net_connection_timeout);
                        }else if(code == AuthStatus.JSONERROR.getValue()){
                            ToastHelper.showToast(SmsAuthActivity.this, R.string.tip_multi_auth);
                        }else{
                            String tips = getResources().getString(R.string.tip_multi_auth_failed_info);
                            ToastHelper.showToast(SmsAuthActivity.this, String.format(tips, code, ""));
                        }
                    }

                }

            } else if (msg.what == 12289) {
                // Sent by onAuthStep as its default failure message, including when the token is
                // missing or the response cannot be parsed.
                ToastHelper.showToast(SmsAuthActivity.this, R.string.tip_auth_failed);

            } else if (msg.what == 12290) {
                // Sent by onAuthStep when the login result code equals AuthStatus.TIMEOUT.
                ToastHelper.showToast(SmsAuthActivity.this, R.string.tip_net_connection_timeout);
            }else if (msg.what == 12291) {
               // Sent by onAuthStep with the server's failure text, or a fallback tip, under the
               // key "info".
               String content = msg.getData().getString("info");
               ToastHelper.showToast(SmsAuthActivity.this, content);
            }

            // Returning true marks every message as handled, including unknown what values.
            return true;
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops further onTick and onFinish calls from touching this activity's views
        // after it is destroyed.
        if (null != resendTimer) {
            resendTimer.cancel();
        }
        super.onDestroy();
    }

    public class ResendTimer extends CountDownTimer {
        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long leftTime) {
            // Integer division truncates: 59400 ms left gives 59, so the label reads the send text
            // followed by "(59s)". Below 1000 ms the value is 0, so that tick leaves the label
            // unchanged until onFinish.
            long second = leftTime/1000;
            if (second > 0.1) {
                StringBuilder builder = new StringBuilder(getString(R.string.str_send_auth_code));
                builder.append("(").append(second).append("s")
                        .append(")");
                sendCodeView.setText(builder);
            }
        }

        @Override
        public void onFinish() {
            resetSendButton(SmsAuthActivity.this);
        }
    }

    /**
     * Static and given the activity explicitly. It is shared by MessageCallback on send failure
     * and by ResendTimer on finish. It restores clickability, the blue color, the plain label and
     * canResend together.
     */
    public static void resetSendButton(SmsAuthActivity activity) {
        activity.sendCodeView.setClickable(true);
        int resId = R.color.awc_blue;
        activity.sendCodeView.setTextColor(activity.getResources().getColor(resId));
        activity.sendCodeView.setText(R.string.str_send_auth_code);
        activity.canResend = true;
    }

    @Override
    public void onAuthStep(AuthStep step, AuthMethod authMethod, ResponseResult resDto, final String inputCustomerId, final String inputPwd, final String inputUsername, final String inputUrl, final String inputSn) {

        // The spinner is stopped first for every outcome so the submit button works again.
        if (submitButton.loading) {
            submitButton.stopLoading();
        }

        // Defaults to the generic failure message, so each failure path below can just send it.
        // Only the timeout and server-text paths change what.
        Message msg = new Message();
        msg.what = 12289;

        Logger.debug("sms doWithAuthResult code:"+resDto.getCode());
        int code = resDto.getCode();
        String content = resDto.getContent();
        if (code == 0) {
            Logger.info(getString(R.string.String_auth_success));
            try {
                // A body that is not a JSON object fails the cast. That exception, like a parse
                // error, lands in the catch below and is reported the same way as a missing token.
                JSONObject responseBody = (JSONObject) new JSONTokener(content).nextValue();
                if (!responseBody.has("X-LW-AUTH-HEADER")) {
                    Logger.error(getString(R.string.String_token_not_found) + content);
                    Logger.error(getString(R.string.String_login_error_check_config));
                    handler.sendMessage(msg);
                    return;
                }

                boolean needResetPwd = false;
                String resetPwdReasonCn = "";
                String resetPwdReasonEn = "";

                // needResetPassword is optional and defaults to false. The reasons default to
                // empty strings when their keys are absent.
                if (responseBody.has("needResetPassword")) {
                    needResetPwd = responseBody.getBoolean("needResetPassword");
                    Logger.debug("return needResetPassword");
                    if (responseBody.has("needResetPasswordReasonCn")) {
                        resetPwdReasonCn = responseBody.getString("needResetPasswordReasonCn");
                    }
                    if (responseBody.has("needResetPasswordReasonEn")) {
                        resetPwdReasonEn = responseBody.getString("needResetPasswordReasonEn");
                    }
                } else {
                    Logger.debug("no-return needResetPassword");
                }

                Logger.debug("needResetPassword:" + needResetPwd);

                if(needResetPwd) {
                    HashMap<String, String> authInfo = new HashMap<String, String>();
                    // The URL and token are saved before the rule request, so later requests made
                    // from the password-change screen can use them.
                    authInfo.put("AUTHURL", inputUrl);
                    authInfo.put("TOKEN", responseBody.getString("X-LW-AUTH-HEADER"));
                    AppPrefs.saveMap(authInfo);
                    Logger.debug("begin req pwd rule");

                    final String reasonCnArg = resetPwdReasonCn;
                    final String reasonEnArg = resetPwdReasonEn;

                    ApiClient apiClient = new ApiClient(this);
                    apiClient.requestPwdRules(inputUrl, inputCustomerId, new PwdRuleListener() {
                        @Override
                        public void onPwdRules(final FirstPwdRuleArr ruleArr, int rCode, String content) {

                            // The rule callback is not assumed to run on the UI thread, so
                            // starting the activity is posted to it.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    Logger.debug("cryptographicRule pwdRule:" + ruleArr);
                                    Intent changePwdIntent = new Intent();
                                    changePwdIntent.setClass(SmsAuthActivity.this, FirstLoginCPActivity.class);
                                    // ChangePWDType "1" is passed together with the fetched rules
                                    // and both reason texts. This screen then finishes.
                                    changePwdIntent.putExtra("ChangePWDType", "1");
                                    changePwdIntent.putExtra("pwdRule", ruleArr);
                                    changePwdIntent.putExtra("needResetPasswordReasonCn", reasonCnArg);
                                    changePwdIntent.putExtra("needResetPasswordReasonEn", reasonEnArg);
                                    startActivityForResult(changePwdIntent, 10006);
                                    finish();
                                }
                            });

                        }
                    });
                }else {
                    Logger.info(getString(R.string.tip_login_success, inputUsername));
                    HashMap<String, String> hmOthers = new HashMap<String, String>();
                    // allowChangePass is stored as "1" or "0". When the key is absent it defaults
                    // to "1".
                    if (responseBody.has("allowChangePass")) {
                        boolean allowChange = responseBody.getBoolean("allowChangePass");
                        if (allowChange) {
                            hmOthers.put("allowChangePass", "1");
                        } else {
                            hmOthers.put("allowChangePass", "0");
                        }
                    }else{
                        hmOthers.put("allowChangePass", "1");
                    }
                    hmOthers.put("USERNAME", inputUsername);
                    hmOthers.put("PASSWORD", inputPwd);
                    hmOthers.put("CUSTOMERID", inputCustomerId);
                    hmOthers.put("AUTHURL", inputUrl);
                    // The session token is read from the same header key checked above. OUTERAUTH
                    // "0" is stored with the other session values.
                    hmOthers.put("TOKEN", responseBody.getString("X-LW-AUTH-HEADER"));
                    hmOthers.put("AUTOLOGIN", autoLogin);
                    hmOthers.put("SN", inputSn);
                    hmOthers.put("OUTERAUTH", "0");

                    AppPrefs.saveMap(hmOthers);
                    Intent intent = new Intent();
                    // AppFlags.appexEnabled chooses which main screen opens after login.
                    if(AppFlags.appexEnabled){
                        intent.setClass(getApplicationContext(), AppexMainActivity.class);
                    }else{
                        intent.setClass(getApplicationContext(), MainActivity.class);
                    }
                    startActivity(intent);
                    finish();
                    // The shared login screen is finished too, so Back from the main screen does
                    // not return to login.
                    if (null != BaseLoginActivity.instance) {
                        BaseLoginActivity.instance.finish();
                    }
                }
            } catch (Exception t) {
                Logger.error(getString(R.string.String_token_not_found) + content);
                Logger.error(getString(R.string.String_login_error_check_config));
                handler.sendMessage(msg);
            }
        } else if (code == AuthStatus.TIMEOUT.getValue()) {
            msg.what = 12290;
            handler.sendMessage(msg);
        } else {

            // Only the USER step gets feedback here. For other steps the spinner is stopped and
            // nothing else happens.
            if(AuthStep.USER.equals(step)) {
                String info = content;
                if (info == null || info.length() == 0) {
                    info = getResources().getString(R.string.tip_multi_auth);
                }
                codeInput.setText("");
                String detail = content != null ? content : "";
                // The checks are substring matches on the server text, in this order. Text
                // containing both "401" and "binding" returns code "401". Otherwise text
                // containing "1127" or "1128" returns that code. For example, "binding 1127"
                // returns "1127". Each of these results finishes the screen.
                boolean noFreeToken = detail.contains("binding");
                Intent mIntent = new Intent();
                mIntent.putExtra("customerId", inputCustomerId);
                if(detail.contains("401") && noFreeToken) {
                    mIntent.putExtra("code", "401");
                    setResult(RESULT_OK,mIntent);
                    finish();
                }else if (detail.contains("1127")) {
                    mIntent.putExtra("code", "1127");
                    setResult(RESULT_OK, mIntent);
                    finish();
                } else if (detail.contains("1128")) {
                    mIntent.putExtra("code", "1128");
                    setResult(RESULT_OK, mIntent);
                    finish();
                }else {
                    // Any other failure stays on this screen and toasts the server text, or
                    // tip_multi_auth when the text is empty.
                    msg.what = 12291;
                    Bundle bundle = new Bundle();
                    bundle.putString("info", info);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                // The failure is logged for every USER-step outcome, including the ones that
                // finish the screen.
                Logger.error(this.getString(R.string.tip_auth_failed_info, code, inputUsername, inputCustomerId));
            }

        }

    }

    @Override
    public void onForgetPasswordEnabled(boolean enabled) {

    }

    @Override
    public void onAuthError(String e) {

    }
}
