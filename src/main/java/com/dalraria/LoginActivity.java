/*
 * Runs the login screen: it checks the typed or stored tenant id, username and password, hands
 * them to apiClient.login, and handles the outcome in onAuthStep on the UI thread. tryAutoLogin
 * reads saved credentials and the AUTOLOGIN/AUTOLOGINOUT flags from AppPrefs and starts login
 * without user input when the matching flag is "1". A success response either opens the main
 * screen, opens the password-reset screen, or opens an SMS or OTP second-factor screen with
 * request code 20001 or 10001. Error codes become toasts or dialogs. The shared fields uiStyle,
 * manualLogin, pendingAuth and outerAuth steer each step, so switchLoginUIStyle must run only
 * after uiStyle has been set.
 */
package com.dalraria;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.AppFlags;
import app.callback.PwdRuleListener;
import app.account.util.ApiClient;
import app.account.util.AuthMethodFormatter;
import app.account.util.Logger;
import app.account.util.ToastHelper;
import core.prefs.AppPrefs;

import com.dalraria.entity.AuthConfigsDto;
import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.BindResult;
import com.dalraria.enums.LoginUIStyle;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fields used here but not declared here, such as uiStyle, manualLogin, apiClient, passwordEdit,
 * the tabs, buttons and checkboxes, are inherited from BaseLoginActivity, so all methods below
 * read and write that shared state.
 */
public  class LoginActivity extends BaseLoginActivity {
    public ImageButton backButton;
    public ImageView licenseImage;
    public TextView licenseText;
    public EditText usernameEdit;
    /**
     * Chooses which stored flag governs auto login in tryAutoLogin: AUTOLOGINOUT when true,
     * AUTOLOGIN when false; it also changes which stored fields must be non-empty before an
     * automatic login starts.
     */
    public boolean outerAuth;
    public LinearLayout customerLayout;
    public LinearLayout usernameLayout;
    public LinearLayout passwordAuthLayout;
    public LinearLayout ssoLayout;
    public TextView passwordAuthHint;
    public TextView ssoEntryLink;
    /**
     * Passed to every apiClient.login call; set back to false through setPendingAuth just before
     * the main screen opens after a successful login.
     */
    public boolean pendingAuth = false;
    public boolean isLoggingIn = false;


    /**
     * Returns true when any of four busy signals is on, so click handlers can ignore taps while a
     * login is running; for example, with both spinners idle and no tab selected but the
     * full-screen loading visible, the result is still true.
     */
    public static boolean isUiBusy
            (LoginActivity activity) {
        // 判断界面是否忙碌，忙碌时禁止点击，防止用户重复点击
        boolean flag = true;
        boolean A = false;
        boolean B = false;
        boolean C = false;
        boolean D = false;
        // Each flag is read fresh from the views on every call, so the answer always reflects the
        // current UI state and nothing is cached between calls.
        A = activity.customerLoginButton.loading; // 下一步中有一个转动的LoadingButton
        B = activity.usernameLoginButton.loading; // 登录按钮中的转动LoadingButton
        // A selected state on either tab counts as busy, the same as a spinning button.
        C = activity.customerTab.isSelected() || activity.usernameTab.isSelected(); // 钉钉或SSO图标被按下
        D = activity.loadingLayout.getVisibility() == View.VISIBLE; // 中间全屏的转动Loading
        Logger.debug( new StringBuilder().append("disableClick continueBtn.isLoading(): ").append(A).toString() );
        Logger.debug( "disableClick loginBtn.isLoading(): " + B );
        Logger.debug( "disableClick dingItemCl.isSelected(): " + activity.customerTab.isSelected() );
        Logger.debug( "disableClick ssoItemCl.isSelected(): " + activity.usernameTab.isSelected() );
        Logger.debug(new StringBuilder().append("disableClick localLoadingLinear.getVisibility() == View.VISIBLE: ").append(D).toString() );
        // The result is exactly A || B || C || D; the starting value of flag is always overwritten
        // here.
        if( A  || B || C || D )
            flag = true;
        else
            flag = false;
        return flag;
    }


    /**
     * Writes the flag into the given activity and returns the same value, so a caller can set it
     * and test it in one expression.
     */
    public static boolean setPendingAuth(LoginActivity activity, boolean isPendingAuth) {
        activity.pendingAuth = isPendingAuth;
        return isPendingAuth;
    }


    /**
     * 切换登录界面风格
     *
     */
    public static void applyAuthMethod(LoginActivity activity, AuthMethod authMethodDto) {
        // switchLoginUIStyle branches on the activity's current uiStyle, not on the argument, so
        // callers must set uiStyle before calling this, as onAuthStep does.
        activity.switchLoginUIStyle(authMethodDto);
    }

    // 清空保存的用户名、密码等信息
    public static void clearStoredCredentials(LoginActivity activity) {
        // Overwrites the keys with empty strings instead of removing them, so tryAutoLogin later
        // reads "" and skips login for lack of a password; CUSTOMERID and CUSTOMERIDSTR are not
        // among the keys written here.
        HashMap<String, String> userauth = new HashMap<String, String>();
        userauth.put("USERNAME", "");
        userauth.put("PASSWORD", "");
        userauth.put("AUTHURL", "");
        userauth.put("TOKEN", "");
        AppPrefs.saveMap(userauth);
    }

    /**
     * Builds the intent for a second-factor OTP screen from the server JSON and the current
     * checkbox states, then starts it with request code 10001; a JSONException from a missing
     * field propagates to the catch in onAuthStep.
     */
    public static void startOtpAuth(LoginActivity activity,
                                           JSONObject result,
                                           String password,
                                           String url,
                                           String customerId,
                                           AuthStep authStep,
                                           String username,
                                           String selectable2FaMethodListStr) throws JSONException {
        Intent goSmsAuth = new Intent();
        // getString throws JSONException when otpMiddleToken is absent, so every caller must pass
        // a response that has it; the other fields fall back to "".
        String otpMiddleToken = result.getString("otpMiddleToken");
        String key = "";
        if (result.has("otpKey")) {
            key = result.getString("otpKey");
        }
        String user = "";
        if (result.has("accountName")) {
            user = result.getString("accountName");
        }
        goSmsAuth.putExtra("otpMiddleToken", otpMiddleToken);
        // autoLoginOut comes from autoLoginCheck and autoLogin from rememberPassCheck, the same
        // pairing tryAutoLogin uses when it restores the checkboxes.
        goSmsAuth.putExtra("autoLoginOut", activity.autoLoginCheck.isChecked() ? "1" : "0");
        goSmsAuth.putExtra("autoLogin", activity.rememberPassCheck.isChecked() ? "1" : "0");
        goSmsAuth.putExtra("user", user);
        goSmsAuth.putExtra("password", password);
        goSmsAuth.putExtra("url", url);
        goSmsAuth.putExtra("customerId", customerId);
        // The oauth2 extra is "1" for OAUTH2, "2" for DingAUTH and "0" for every other step,
        // matching the OUTERAUTH values stored after a successful login.
        if (authStep == AuthStep.OAUTH2 || authStep == AuthStep.DingAUTH) {
            String thirdPartyUser = "";
            if (result.has("accountName")) {
                thirdPartyUser = result.getString("accountName");
            }
            if (!thirdPartyUser.isEmpty()) {
                goSmsAuth.putExtra("thirdPartyUser", thirdPartyUser);
            }

            if (authStep == AuthStep.OAUTH2) {
                goSmsAuth.putExtra("oauth2", "1");
                goSmsAuth.putExtra("identityProvider", ApiClient.IDENTITY_PROVIDER_OAUTH2);
            } else if (authStep == AuthStep.DingAUTH) {
                goSmsAuth.putExtra("oauth2", "2");
                goSmsAuth.putExtra("identityProvider", ApiClient.IDENTITY_PROVIDER_DING);
            }
        } else {
            goSmsAuth.putExtra("oauth2", "0");
        }

        goSmsAuth.putExtra("default2FAMethod", selectable2FaMethodListStr);

        // The argument is the JSON array text, so contains is a plain substring test; for example
        // ["sms","authenticator"] matches, while the "" passed from the otpMiddleToken-only branch
        // never does and adds no SMS extras.
        if(selectable2FaMethodListStr.contains("sms")) {
            String phoneNum = "";
            if (result.has("phoneNumber")) {
                phoneNum = result.getString("phoneNumber");
            }
            String middleToken = "";
            if (result.has("middleToken") ) {
                middleToken = result.getString("middleToken");
            }
            goSmsAuth.putExtra("phoneNum", phoneNum);
            goSmsAuth.putExtra("smsUser", username);
            goSmsAuth.putExtra("middleToken", middleToken);
        }

        // A non-empty otpKey selects OtpActivity; otherwise OtpCodeVerify opens with
        // hiddenLostPhone set to false. Both use request code 10001, so the result handler cannot
        // tell them apart by code.
        if (!key.isEmpty()) {
            goSmsAuth.putExtra("otpkey", key);
            goSmsAuth.setClass(activity.getApplicationContext(), OtpActivity.class);
            activity.startActivityForResult(goSmsAuth, 10001);
        } else {
            goSmsAuth.putExtra("hiddenLostPhone", false);
            goSmsAuth.setClass(activity.getApplicationContext(), OtpCodeVerify.class);
            activity.startActivityForResult(goSmsAuth, 10001);
        }
    }

    /**
     * Builds the SMS second-factor intent and always targets SmsAuthActivity with request code
     * 20001; phoneNumber and middleToken are optional and default to "".
     */
    public static void startSmsAuth(LoginActivity activity,
                                           JSONObject result,
                                           String password,
                                           String url,
                                           String customerId,
                                           AuthStep authStep,
                                           String username,
                                           String selectable2FaMethodListStr) throws JSONException {

        String phoneNum = "";
        if (result.has("phoneNumber")) {
            phoneNum = result.getString("phoneNumber");
        }

        String middleToken = "";
        if (result.has("middleToken")) {
            middleToken = result.getString("middleToken");
        }
        // Only the remember-password state is sent up front; autoLoginOut is added further down,
        // and only when the method list names authenticator.
        String autoLogin = (activity.rememberPassCheck.isChecked()) ? "1" : "0";

        Intent goSmsAuth = new Intent();
        goSmsAuth.setClass(activity.getApplicationContext(), SmsAuthActivity.class);
        goSmsAuth.putExtra("phoneNum", phoneNum);
        goSmsAuth.putExtra("customerId", customerId);
        goSmsAuth.putExtra("username", username);
        goSmsAuth.putExtra("url", url);
        goSmsAuth.putExtra("password", password);
        goSmsAuth.putExtra("middleToken", middleToken);
        goSmsAuth.putExtra("autoLogin", autoLogin);
        goSmsAuth.putExtra("default2FAMethod", selectable2FaMethodListStr);

        // When the server also offers an authenticator, the same OTP extras that startOtpAuth
        // would send are attached. Unlike startOtpAuth, the destination stays SmsAuthActivity
        // whatever otpKey holds; the key only decides between the otpkey and hiddenLostPhone
        // extras.
        if(selectable2FaMethodListStr.contains("authenticator")) {
            // Throws JSONException if the list names authenticator but otpMiddleToken is missing,
            // so no screen is started in that case.
            String otpMiddleToken = result.getString("otpMiddleToken");
            String key = "";
            if (result.has("otpKey")) {
                key = result.getString("otpKey");
            }
            String user = "";
            if (result.has("accountName")) {
                user = result.getString("accountName");
            }
            goSmsAuth.putExtra("otpMiddleToken", otpMiddleToken);
            goSmsAuth.putExtra("autoLoginOut", activity.autoLoginCheck.isChecked() ? "1" : "0");
            goSmsAuth.putExtra("otpUser", user);
            if (authStep == AuthStep.OAUTH2 || authStep == AuthStep.DingAUTH) {
                String thirdPartyUser = "";
                if (result.has("accountName")) {
                    thirdPartyUser = result.getString("accountName");
                }
                if (!thirdPartyUser.isEmpty()) {
                    goSmsAuth.putExtra("thirdPartyUser", thirdPartyUser);
                }
                if (authStep == AuthStep.OAUTH2) {
                    goSmsAuth.putExtra("oauth2", "1");
                    goSmsAuth.putExtra("identityProvider", ApiClient.IDENTITY_PROVIDER_OAUTH2);
                }
                else if (authStep == AuthStep.DingAUTH) {
                    goSmsAuth.putExtra("oauth2", "2");
                    goSmsAuth.putExtra("identityProvider", ApiClient.IDENTITY_PROVIDER_DING);
                }
            }
            else {
                goSmsAuth.putExtra("oauth2", "0");
            }

            if (!key.isEmpty()) {
                goSmsAuth.putExtra("otpkey", key);
            }
            else {
                goSmsAuth.putExtra("hiddenLostPhone", false);
            }
        }

        activity.startActivityForResult(goSmsAuth, 20001);
    }


    /**
     * disableRemPwd takes the password from the field instead of storage, and disableRemConfig
     * switches to a path that fills blanks from the fields and logs in whenever a stored
     * CUSTOMERID exists, whatever the flags say.
     */
    public final void tryAutoLogin(boolean disableRemPwd, boolean disableRemConfig) {
        // The cast assumes AppPrefs.getLoginData returns a HashMap; any key it lacks leaves the
        // matching local at "".
        HashMap<String, String> autoLoginMap = (HashMap<String, String>) AppPrefs.getLoginData();
        String user = "";
        String autoLogin = "-1";
        String autoLoginOut = "-1";
        String pwd = "";
        String password = "";
        String customerID = "";
        String customerIdStr = "";
        String url = "";
        String middleToken = "";

        if (autoLoginMap.containsKey("USERNAME")) {
            user = autoLoginMap.get("USERNAME");
        }

        if (autoLoginMap.containsKey("PASSWORD")) {
            pwd = autoLoginMap.get("PASSWORD");
        }

        // With disableRemPwd the stored PASSWORD is read but not used; the current text in
        // passwordEdit is used instead.
        if (disableRemPwd) {
            password = passwordEdit.getText().toString();
        } else {
            password = pwd;
        }

        if (autoLoginMap.containsKey("CUSTOMERID")) {
            customerID = autoLoginMap.get("CUSTOMERID");
        }

        if (autoLoginMap.containsKey("CUSTOMERIDSTR")) {
            customerIdStr = autoLoginMap.get("CUSTOMERIDSTR");
        }

        if (autoLoginMap.containsKey("AUTHURL")) {
            url = autoLoginMap.get("AUTHURL");
        }

        if (autoLoginMap.containsKey("TOKEN")) {
            middleToken = autoLoginMap.get("TOKEN");
        }

        // "-1" means the flag has never been saved; the block below replaces it once with a
        // derived default and persists that default.
        autoLogin = AppPrefs.getString("AUTOLOGIN", "-1");
        autoLoginOut = AppPrefs.getString("AUTOLOGINOUT", "-1");

        // Older storage may hold only CUSTOMERID, so it also serves as the id string sent to
        // login.
        if (customerIdStr.isEmpty() && !customerID.isEmpty()) {
            customerIdStr = customerID;
        }


        // Only the flag for the current mode can start as "1", and only when both a token and a
        // password exist. Example: outerAuth true, nothing saved, TOKEN "t", password "p" gives
        // AUTOLOGINOUT "1" and AUTOLOGIN "0"; with an empty token, both become "0".
        if (outerAuth) {
            if ("-1".equals(autoLoginOut)) {
                if (middleToken.isEmpty() || password.isEmpty()) {
                    autoLoginOut = "0";
                } else {
                    autoLoginOut = "1";
                }
                AppPrefs.putString("AUTOLOGINOUT", autoLoginOut);
            }
            if ("-1".equals(autoLogin)) {
                autoLogin = "0";
                AppPrefs.putString("AUTOLOGIN", autoLogin);
            }
        } else {
            if ("-1".equals(autoLogin)) {
                if (middleToken.isEmpty() || password.isEmpty()) {
                    autoLogin = "0";
                } else {
                    autoLogin = "1";
                }
                AppPrefs.putString("AUTOLOGIN", autoLogin);
            }
            if ("-1".equals(autoLoginOut)) {
                autoLoginOut = "0";
                AppPrefs.putString("AUTOLOGINOUT", autoLoginOut);
            }
        }
        // The values are read back from AppPrefs after any defaults are written, so the two
        // checkboxes show what is actually stored.
        autoLogin = AppPrefs.getString("AUTOLOGIN", "-1");
        autoLoginOut = AppPrefs.getString("AUTOLOGINOUT", "-1");
        rememberPassCheck.setChecked("1".equals(autoLogin));
        autoLoginCheck.setChecked("1".equals(autoLoginOut));

        // This path tests the stored customerID, not customerIdStr, so an id typed into the field
        // alone does not start a login here.
        if (disableRemConfig) {
            if (customerIdStr.isEmpty()) {
                customerIdStr = customerIdEdit.getText().toString();
            }
            if (user.isEmpty()) {
                user = usernameEdit.getText().toString();
            }

            if (!customerID.isEmpty()) {
                // Buttons are disabled before login so the busy state stays on until onAuthStep
                // re-enables them.
                setButtonEnabled("customerId.isEmpty()", false);
                login(customerIdStr, password, user, url, middleToken);
            }
        } else {
            // The local-account path needs a stored customerID, password and user; the outer path
            // below needs only customerID and password, because the account name can come back
            // from the server.
            if (!outerAuth && !"".equals(customerID) && !"".equals(password) && !"".equals(user)) {
                if (autoLogin.equals("1")) {
                    // The two paths show different progress: the username button spinner here, the
                    // full-screen loading below; both count as busy in isUiBusy.
                    usernameLoginButton.startLoading();
                    login(customerIdStr, password, user, url, middleToken);
                } else {
                    Logger.debug("auto login not checked");
                    // When auto login is off, the stored password is not used, and the password
                    // field is cleared so the user must type it.
                    AppPrefs.setLoggedIn(true);
                    passwordEdit.setText("");
                }
            } else if (outerAuth && !"".equals(password) && !"".equals(customerID)) {
                if (autoLoginOut.equals("1")) {
                    showLoading(true);
                    login(customerIdStr, password, user, url, middleToken);
                } else {
                    Logger.debug("auto login not checked in customer UI");
                    AppPrefs.setLoggedIn(true);
                    passwordEdit.setText("");
                }
            }
        }
    }

    /**
     * Convenience entry for the stored-credential paths; a null AuthConfigsDto is passed through
     * to apiClient.login.
     */
    public final void login(String customerId, String password, String username, String url, String middleToken) {
        doLogin(customerId, password, username, url, middleToken, null);
    }

    /**
     * Checks run in order and the first failure shows a toast, re-enables the buttons and returns
     * without a network call. An empty customerId fails in every UI style; the other three checks
     * apply only to USERNAME_UI.
     */
    public final void doLogin(String customerId, String password, String username, String authApiRootUrl, String middleToken, AuthConfigsDto authConfigsDto) {
        if ("".equals(customerId)) {
            ToastHelper.showToast(this, R.string.toast_customer);
            setButtonEnabled("continueBtn", true);
            return;
        } else if (uiStyle == LoginUIStyle.USERNAME_UI && manualLogin
                && ("".equals(password) || "".equals(username))) {
            ToastHelper.showToast(this, R.string.emptypwdname_message);
            setButtonEnabled("pwd name empty", true);
            return;
        } else if ((uiStyle == LoginUIStyle.USERNAME_UI) && (username.length() > 64)) {
            ToastHelper.showToast(this, R.string.name_too_long);
            setButtonEnabled("username.length() > 64", true);
            return;
        } else if ((uiStyle == LoginUIStyle.USERNAME_UI) && (password.length() > 64)) {
            ToastHelper.showToast(this, R.string.password_too_long);
            setButtonEnabled("password.length() > 64", true);
            return;
        }

        // This activity is passed as several of the callbacks, so the outcome of this request
        // comes back through onAuthStep.
        apiClient.login(customerId, password, username, authApiRootUrl, middleToken, this, "", "", pendingAuth, uiStyle, manualLogin, this,
                null, authConfigsDto, this, this);

    }


    /**
     * 切换登录界面风格
     *
     */
    public final void switchLoginUIStyle(AuthMethod authMethodDto) {
        // Only CUSTOMER_UI and USERNAME_UI change any views; any other uiStyle value leaves the
        // screen unchanged.
        Logger.debug(new StringBuilder().append("m_OuterAuth:").append(outerAuth).toString());
        Logger.debug("switchLoginUIStyle method:" + authMethodDto);

        if (uiStyle == LoginUIStyle.CUSTOMER_UI) {

            usernameLayout.setVisibility(View.GONE);
            customerLayout.setVisibility(View.VISIBLE);

        } else if (uiStyle == LoginUIStyle.USERNAME_UI) {

            usernameLayout.setVisibility(View.VISIBLE);
            customerLayout.setVisibility(View.GONE);

            // INVISIBLE keeps the link's space in the layout, so the form does not shift when
            // forgotten-password is turned off.
            if (enableForgetPassword) {
                forgetPasswordText.setVisibility(View.VISIBLE);
            } else {
                forgetPasswordText.setVisibility(View.INVISIBLE);
            }

            // getAuthType must be non-null here, since equals is called on its result.
            if(authMethodDto != null){
                // Each of the three named auth types hides the password form and shows ssoLayout,
                // but with different tabs: DINGDING_SSO shows both tabs, SSO shows only
                // usernameTab and DINGDING shows only customerTab.
                if(((authMethodDto.getAuthType()).equals("DINGDING_SSO"))) {
                    passwordAuthLayout.setVisibility(View.GONE);
                    ssoLayout.setVisibility(View.VISIBLE);
                    customerTab.setVisibility(View.VISIBLE);
                    usernameTab.setVisibility(View.VISIBLE);
                    passwordAuthHint.setVisibility(View.GONE);

                }
                else if(((authMethodDto.getAuthType()).equals("SSO"))) {
                    passwordAuthLayout.setVisibility(View.GONE);
                    ssoLayout.setVisibility(View.VISIBLE);
                    customerTab.setVisibility(View.GONE);
                    usernameTab.setVisibility(View.VISIBLE);
                    passwordAuthHint.setVisibility(View.GONE);

                } else if (((authMethodDto.getAuthType()).equals("DINGDING"))){
                    passwordAuthLayout.setVisibility(View.GONE);
                    ssoLayout.setVisibility(View.VISIBLE);
                    customerTab.setVisibility(View.VISIBLE);
                    usernameTab.setVisibility(View.GONE);
                    passwordAuthHint.setVisibility(View.GONE);
                }
                else {
                    // Any other auth type shows the password form; usernameTab follows isHasSSO,
                    // customerTab follows isHasDingDing, and ssoEntryLink appears when either flag
                    // is set.
                    passwordAuthHint.setVisibility(View.VISIBLE);
                    passwordAuthLayout.setVisibility(View.VISIBLE);
                    ssoLayout.setVisibility(View.GONE);

                    if(!authMethodDto.isHasSSO()) {
                        usernameTab.setVisibility(View.GONE);

                        if(!authMethodDto.isHasDingDing()){
                            ssoEntryLink.setVisibility(View.GONE);
                            customerTab.setVisibility(View.GONE);
                        } else {
                            ssoEntryLink.setVisibility(View.VISIBLE);
                            customerTab.setVisibility(View.VISIBLE);
                        }

                    } else {
                        ssoEntryLink.setVisibility(View.VISIBLE);
                        usernameTab.setVisibility(View.VISIBLE);
                        if (!authMethodDto.isHasDingDing()) {
                            customerTab.setVisibility(View.GONE);
                        } else {
                            customerTab.setVisibility(View.VISIBLE);
                        }
                    }

                    // When either flag is set, a click on the entry link is simulated, so the
                    // click listener on ssoEntryLink runs right after the layout is applied.
                    if((authMethodDto.isHasSSO()) || (authMethodDto.isHasDingDing())) {
                        ssoEntryLink.performClick();
                    }
                }

            } else {
                // With no method, only the password form is shown; the tabs keep whatever
                // visibility they had before.
                passwordAuthLayout.setVisibility(View.VISIBLE);

                ssoLayout.setVisibility(View.GONE);
                ssoEntryLink.setVisibility(View.GONE);
            }
            if(authMethodDto != null){

                // METHOD_STR is saved only for a non-null method, so applyAuthMethod(null) leaves
                // the earlier saved value in place.
                String methodStr = AuthMethodFormatter.format(authMethodDto);
                AppPrefs.putString("METHOD_STR", methodStr);
                Logger.debug("method:"+ methodStr);

            }else{
                Logger.debug("method: methodStr null");
            }

        }
    }



    /**
     * Receives each step's result from apiClient; every branch runs on the UI thread through
     * runOnUiThread because the views and toasts are touched directly.
     */
    @Override
    public void onAuthStep(AuthStep authStep, AuthMethod method, ResponseResult result,
                           String customerId, String password, String username, String url, String sn) {
        runOnUiThread(() -> {
            Logger.debug(new StringBuilder().append("login doWithAuthResult resultDto:").append(result).toString());
            int resultCode = result.getCode();
            String content = result.getContent();

            // Cancels any pending timeout callback as soon as a result arrives, so a late timeout
            // does not act on a request that has already finished.
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacksAndMessages(null);
                timeoutHandler = null;
            }

            // Resets manualLogin so the next login without user input skips the empty-field check
            // in doLogin.
            LoginActivity.this.manualLogin = false;
            // Every code except success (0) and OPEN_BROWSER re-enables the buttons here; each
            // success sub-branch re-enables them itself, and OPEN_BROWSER does so after its toast.
            if ( (resultCode != AuthStatus.OPEN_BROWSER.getValue())
                    && (resultCode !=0) ) {
                setButtonEnabled("i != AuthStatus.OPEN_BROWSER.getValue() && i != 0", true);
            }


            if (resultCode == 0) {// login succeed
                try {
                    // nextValue returns a JSONObject only for object text; array or scalar content
                    // raises ClassCastException, which the catch below treats like a parse error.
                    JSONObject json = (JSONObject) new JSONTokener(content).nextValue();
                    // The checks run in a fixed order: auth header first, then
                    // selectable2FaMethodList, then otpMiddleToken, then phoneNumber or
                    // middleToken. A response that has both a header and 2FA fields is handled
                    // only as a full login.
                    if (json.has("X-LW-AUTH-HEADER")) {
                        boolean needResetPassword;
                        String needResetPasswordReasonCn = "";
                        String needResetPasswordReasonEn = "";
                        if (json.has("needResetPassword")) {
                            needResetPassword = json.getBoolean("needResetPassword");
                            Logger.debug("return needResetPassword");
                            if (json.has("needResetPasswordReasonCn")) {
                                needResetPasswordReasonCn = json.getString("needResetPasswordReasonCn");
                            }
                            if (json.has("needResetPasswordReasonEn")) {
                                needResetPasswordReasonEn = json.getString("needResetPasswordReasonEn");
                            }
                        } else {
                            Logger.debug("no-return needResetPassword");
                            needResetPassword = false;
                        }
                        Logger.debug("needResetPassword:" + needResetPassword);
                        // Before a forced reset, only AUTHURL and the new TOKEN are saved, then
                        // the password rules are fetched; the reset screen opens with request code
                        // 10006 whatever resultCode the rule request returns.
                        if (needResetPassword) {
                            HashMap<String, String> loginData = new HashMap<String, String>();
                            loginData.put("AUTHURL", url);
                            loginData.put("TOKEN", json.getString("X-LW-AUTH-HEADER"));
                            AppPrefs.saveMap(loginData);
                            Logger.debug("begin req pwd rule");
                            // Copies into effectively final locals so the anonymous listener and
                            // lambda can capture them.
                            String finalNeedResetPasswordReasonCn = needResetPasswordReasonCn;
                            String finalNeedResetPasswordReasonEn = needResetPasswordReasonEn;
                            apiClient.requestPwdRules(url, customerId, new PwdRuleListener() {
                                @Override
                                public void onPwdRules(FirstPwdRuleArr pwdRule, int resultCode, String resultContent) {
                                    // The rule callback may arrive off the main thread, so the
                                    // screen is started through runOnUiThread.
                                    LoginActivity.this.runOnUiThread(() -> {
                                        setButtonEnabled("login needResetPassword", true);
                                        Logger.debug("cryptographicRule pwdRule:" + pwdRule);
                                        Intent goCP = new Intent();
                                        goCP.setClass(LoginActivity.this, FirstLoginCPActivity.class);
                                        goCP.putExtra("ChangePWDType", "1");
                                        goCP.putExtra("pwdRule", pwdRule);
                                        goCP.putExtra("needResetPasswordReasonCn", finalNeedResetPasswordReasonCn);
                                        goCP.putExtra("needResetPasswordReasonEn", finalNeedResetPasswordReasonEn);
                                        startActivityForResult(goCP, 10006);
                                    });
                                }
                            });
                        } else {
                            // For the third-party and customer paths, the server's accountName is
                            // logged and saved as THIRD_PARTY_USER, since the local username may
                            // be empty; an empty accountName leaves the old value.
                            if( uiStyle == LoginUIStyle.CUSTOMER_UI
                                    || uiStyle == LoginUIStyle.SSO
                                    || uiStyle == LoginUIStyle.DINGDING
                                    || authStep == AuthStep.OAUTH2
                                    || authStep == AuthStep.DingAUTH) {

                                String thirdPartyUser = "";
                                if (json.has("accountName")){
                                    thirdPartyUser = json.getString("accountName");
                                }

                                if (!TextUtils.isEmpty(thirdPartyUser)) {
                                    AppPrefs.putString("THIRD_PARTY_USER", thirdPartyUser);
                                    Logger.info(getString(R.string.login_local, thirdPartyUser));
                                }
                            } else {
                                Logger.info(getString(R.string.login_local, username));
                            }


                            HashMap<String, String> loginData = new HashMap<String, String>();

                            // allowChangePass defaults to true when the server omits it and is
                            // stored as "1" or "0".
                            boolean allowChangePass = true;
                            if(json.has("allowChangePass")) {
                                allowChangePass = json.getBoolean("allowChangePass");
                            }
                            if (allowChangePass)
                                loginData.put("allowChangePass", "1");
                            else
                                loginData.put("allowChangePass", "0");

                            loginData.put("USERNAME", username);
                            // An empty or null password is stored as "*****", so PASSWORD is never
                            // empty after a success and tryAutoLogin's non-empty password checks
                            // pass on the next launch.
                            if(password == null || password.isEmpty()) {
                                loginData.put("PASSWORD", "*****");
                            }
                            else {
                                loginData.put("PASSWORD", password);
                            }
                            loginData.put("CUSTOMERID", customerId);
                            loginData.put("AUTHURL", url);
                            loginData.put("TOKEN", json.getString("X-LW-AUTH-HEADER"));
                            loginData.put("SN", sn);
                            String autoLoginOut = (autoLoginCheck.isChecked()) ? "1" : "0";
                            loginData.put("AUTOLOGINOUT", autoLoginOut);
                            String autoLogin = (rememberPassCheck.isChecked()) ? "1" : "0";
                            loginData.put("AUTOLOGIN", autoLogin);

                            // OUTERAUTH uses the same codes as the oauth2 intent extra: "1"
                            // OAUTH2, "2" DingAUTH, "0" otherwise.
                            if( authStep == AuthStep.OAUTH2 )
                                loginData.put("OUTERAUTH", "1");
                            else if (authStep == AuthStep.DingAUTH )
                                loginData.put("OUTERAUTH", "2");
                            else
                                loginData.put("OUTERAUTH", "0");
                            AppPrefs.saveMap(loginData);

                            Intent goMain = new Intent();
                            // AppFlags.appexEnabled selects which main activity opens after login.
                            if (AppFlags.appexEnabled) {
                                goMain.setClass(getApplicationContext(), AppexMainActivity.class);
                            } else {
                                goMain.setClass(getApplicationContext(), MainActivity.class);
                            }
                            // pendingAuth is cleared before leaving, so a later login from this
                            // screen does not send the old value.
                            setPendingAuth(LoginActivity.this, false);

                            ToastHelper.cancel();
                            stopLoadingAnimation();
                            startActivity(goMain);
                            // finish removes the login screen from the back stack, so Back from
                            // the main screen does not return here.
                            finish();
                        }
                    } else if(json.has("selectable2FaMethodList")){
                        setButtonEnabled("otp and sms auth", true);
                        // The server list is scanned in order and the first usable method wins;
                        // "sms" is skipped when phoneNumber is empty. Example:
                        // ["sms","authenticator"] with no phone number opens the OTP screen, and
                        // the full list text is still passed on.
                        boolean isSwitched = false;
                        String phoneNumber = "";
                        JSONArray selectable2FaMethodListArray = json.getJSONArray("selectable2FaMethodList");
                        if (json.has("phoneNumber")) {
                            phoneNumber = json.getString("phoneNumber");
                        }

                        for (int i = 0; i < selectable2FaMethodListArray.length(); i++) {
                            if("sms".equals(selectable2FaMethodListArray.getString(i).trim())) {
                                // sms认证
                                if(!"".equals(phoneNumber)) {
                                    isSwitched = true;
                                    startSmsAuth(LoginActivity.this, json, password,
                                            url, customerId, authStep, username, selectable2FaMethodListArray.toString());
                                    break;
                                } else {
                                    continue;
                                }
                            } else if("authenticator".equals(selectable2FaMethodListArray.getString(i).trim())){
                                // OTP 认证
                                isSwitched = true;
                                startOtpAuth(LoginActivity.this, json, password,
                                        url, customerId, authStep, username, selectable2FaMethodListArray.toString());
                                break;
                            } else {
                                continue;
                            }
                        }

                        // Reached when the list is empty or holds no usable entry, for example
                        // only "sms" with no phone number.
                        if (!isSwitched){
                            ToastHelper.showToast(LoginActivity.this, R.string.unbinding_message);
                        }
                    } else if(json.has("otpMiddleToken")){
                        setButtonEnabled("otp auth i == 0", true);
                        //OTP Auth
                        startOtpAuth(LoginActivity.this, json, password, url, customerId, authStep, username, "");
                    } else if (json.has("phoneNumber") || json.has("middleToken")) {
                        setButtonEnabled("phoneNumber auth i == 0", true);
                        //SMS Auth
                        startSmsAuth(LoginActivity.this, json, password, url, customerId, authStep, username, "");
                    } else {
                        setButtonEnabled("other auth i == 0", true);
                        //获取ACCESSTOKEN失败
                        Logger.error(getString(R.string.token_failed) + content);
                        // A success code whose body matches none of the known shapes is reported
                        // like an unbound account.
                        ToastHelper.showToast(LoginActivity.this, R.string.unbinding_message);
                    }
                } catch (JSONException | ClassCastException ex) {
                    // Any parse failure in the success branch, including a required field missing
                    // inside startOtpAuth or startSmsAuth, ends here with the buttons re-enabled.
                    setButtonEnabled("exception auth i == 0", true);
                    //获取ACCESSTOKEN失败
                    Logger.error(getString(R.string.token_failed) + content
                            + " " + ex.getMessage());
                    ToastHelper.showToast(LoginActivity.this, R.string.unbinding_message);
                }
            } else if (resultCode == AuthStatus.UNKNOWNHOST.getValue()) {
                // For network-type failures, the toast depends on the step; steps other than
                // CUSTOMERID, USER and OAUTH2 show no message.
                if (AuthStep.CUSTOMERID.equals(authStep)) {
                    ToastHelper.showToast(LoginActivity.this, R.string.customer_error);
                } else if (AuthStep.USER.equals(authStep)) {
                    ToastHelper.showToast(LoginActivity.this, R.string.connect_error);
                } else if(AuthStep.OAUTH2.equals(authStep)){
                    String errorContent = getApplicationContext().getString(R.string.oauth2_login_error_1);
                    ToastHelper.showToast(LoginActivity.this, errorContent);
                }
            } else if (resultCode == AuthStatus.CONNECTERROR.getValue()) {
                if (AuthStep.CUSTOMERID.equals(authStep)) {
                    ToastHelper.showToast(LoginActivity.this, R.string.customer_exception);
                } else if (AuthStep.USER.equals(authStep)) {
                    ToastHelper.showToast(LoginActivity.this, R.string.connect_exception);
                } else if(AuthStep.OAUTH2.equals(authStep)){
                    String errorContent = getApplicationContext().getString(R.string.oauth2_login_error_3);
                    ToastHelper.showToast(LoginActivity.this, errorContent);
                }
            } else if (resultCode == AuthStatus.JSONERROR.getValue()) {
                if (AuthStep.CUSTOMERID.equals(authStep)) {
                    ToastHelper.showToast(LoginActivity.this, R.string.network_error);
                } else if (AuthStep.USER.equals(authStep)) {
                    ToastHelper.showToast(LoginActivity.this, R.string.unbinding_message);
                } else if(AuthStep.OAUTH2.equals(authStep)){
                    String errorContent = getApplicationContext().getString(R.string.oauth2_login_error_pwd);
                    ToastHelper.showToast(LoginActivity.this, errorContent);
                }
            } else if (resultCode==AuthStatus.SWITCH_TO_LOCAL_UI.getValue()) {
                // uiStyle is switched to USERNAME_UI before applyAuthMethod, because
                // switchLoginUIStyle branches on that field; a null method leaves the screen as it
                // is.
                if(method != null){
                    enableForgetPassword = method.isEnableForgetPassword();
                    uiStyle = LoginUIStyle.USERNAME_UI;
                    authConfigs = method.getAuthConfigs();
                    Logger.debug("---change login ui authConfigs:" + authConfigs);

                    //显示用户登录界面
                    applyAuthMethod(LoginActivity.this, method);
                }
            } else if (resultCode == AuthStatus.OPEN_BROWSER.getValue()) {
                ToastHelper.showLongToast(this, R.string.content_sso_hint);
                setButtonEnabled("OPEN_BROWSER", true);
            } else if (resultCode == AuthStatus.INVALID_CODE_LENGTH.getValue()) {
                String errorContent = getApplicationContext().getString(R.string.oauth2_login_error_2, content);
                ToastHelper.showToast(LoginActivity.this, errorContent );

            } else if (resultCode == AuthStatus.OAUTH2_FAILED.getValue()) {
                String  errorContent = getApplicationContext().getString(R.string.oauth2_login_failed);
                ToastHelper.showToast(LoginActivity.this, errorContent);
            } else if (resultCode == AuthStatus.NO_RESULT_RETURN_BROWSER.getValue()) {
                ToastHelper.showToast(LoginActivity.this, R.string.oauth2_no_result);
            } else if (resultCode == AuthStatus.INVALID_CODE_CHALLENGE.getValue()) {
                ToastHelper.showToast(LoginActivity.this, R.string.oauth2_login_error_4);
            } else if (resultCode == AuthStatus.INVALID_STATE_PARAM.getValue()) {
                ToastHelper.showToast(LoginActivity.this, R.string.invalid_state_parameter);

            } else if (resultCode == AuthStatus.ORCH_CONFIG_CHAGNE.getValue()) {
                    // Stored credentials are blanked and the screen goes back to the tenant-id
                    // stage; with uiStyle CUSTOMER_UI, applyAuthMethod(null) only toggles the two
                    // top-level layouts.
                    clearStoredCredentials(LoginActivity.this);
                    uiStyle = LoginUIStyle.CUSTOMER_UI;
                    applyAuthMethod(LoginActivity.this, null);

                    ToastHelper.showToast(
                            LoginActivity.this,
                            R.string.orch_config_change
                    );

            } else if (resultCode == AuthStatus.MISSING_PARAM.getValue()) {
                ToastHelper.showToast(LoginActivity.this, R.string.oauth2_login_error_5);
            } else if (resultCode == AuthStatus.TIMEOUT.getValue()) {
                if (AuthStep.CUSTOMERID.equals(authStep)) {
                    ToastHelper.showToast(LoginActivity.this, R.string.customer_timeout);
                } else if (AuthStep.USER.equals(authStep)) {
                    ToastHelper.showToast(LoginActivity.this, R.string.connect_timeout);
                } else if(AuthStep.OAUTH2.equals(authStep)){
                    String  errorContent = getApplicationContext().getString(R.string.oauth2_login_error_0);
                    ToastHelper.showToast(LoginActivity.this, errorContent);
                }
            } else if (resultCode==AuthStatus.CHECK_VERSION_FAILED.getValue()) {
                // The server content itself is the message shown for this code.
                ToastHelper.showToast(LoginActivity.this, content);
            }
            else {

                // Remaining codes are first logged according to the step, then handled by the
                // chain below.
                if (AuthStep.CUSTOMERID.equals(authStep)) {
                    String errorMessage = getString(R.string.status_other_error2, resultCode, username, customerId);
                    Logger.error(errorMessage);
                } else if (AuthStep.USER.equals(authStep)) {
                    Logger.debug(getString(R.string.authuser_failed_more, resultCode , username, customerId));
                    Logger.debug(content);
                } else if(AuthStep.OAUTH2.equals(authStep)){
                    Logger.debug(content);
                }
                if (resultCode == AuthStatus.UNKNOWNERROR.getValue()) {
                    String  errorContent = getResources().getString(R.string.unknow_error);
                    // unknow_error is formatted with the numeric code and the raw content, in that
                    // order.
                    ToastHelper.showToast(LoginActivity.this, String.format(errorContent, resultCode, content));
                } else if (resultCode == AuthStatus.CLIENT_VERSION_LOW.getValue() || resultCode == AuthStatus.HAS_ORCH_UPGRADE.getValue()) {
                    // 版本过低或有升级时此处不处理

                } else if (resultCode == 502) {
                    // A 502 triggers reauthenticate with the same customerId and url instead of
                    // showing a message.
                    apiClient.reauthenticate(customerId, url, LoginActivity.this);
                } else if (content != null && content.length() != 0) {
                    // A 401 whose content mentions "binding" opens the binding dialog with
                    // ApiClient's static lastTitle and lastMessage and this device's id; other
                    // 401s clear the password field and choose the toast by invalidReasonCode, 1
                    // versus anything else.
                    if (result.has401() ) {
                        if (content.contains("binding")) {
                            String title = ApiClient.lastTitle;
                            String token = ApiClient.lastMessage;
                            final String finalCustomer = customerId;
                            showInfoDialog(title, AppPrefs.getDeviceId(LoginActivity.this), finalCustomer, token);

                        } else {
                            int invalidReasonCode = result.getInvalidReasonCode();

                            AppPrefs.setLoggedIn(true);
                            passwordEdit.setText("");
                            if (invalidReasonCode == 1) {
                                ToastHelper.showToast(LoginActivity.this, R.string.unbinding_message2);
                            } else {
                                ToastHelper.showToast(LoginActivity.this, R.string.unbinding_message_token);
                            }

                        }
                    } else if (content.contains("1108")){
                        AppPrefs.setLoggedIn(true);
                        passwordEdit.setText("");
                        ToastHelper.showToast(LoginActivity.this, content);
                    } else if (content.contains("1112")){
                        AppPrefs.setLoggedIn(true);
                        passwordEdit.setText("");
                        ToastHelper.showToast(LoginActivity.this, content);
                    } else if (content.contains("1025")){
                        AppPrefs.setLoggedIn(true);
                        passwordEdit.setText("");
                        ToastHelper.showToast(LoginActivity.this, content);
                    } else if (content.contains("1127")) {
                        // 1127 and 1128 show a bind-result dialog instead of a toast and leave the
                        // password field as it is.
                        showBindResultDialog(BindResult.APPLY_PROCESS);
                    } else if (content.contains("1128")) {
                        showBindResultDialog(BindResult.DEVICE_DISABLED);
                    }
                    else {
                        ToastHelper.showToast(LoginActivity.this, content);
                    }
                } else {
                    // Null or empty content still gives a message: unknow_error formatted with the
                    // code and an empty detail.
                    String  errorContent = getResources().getString(R.string.unknow_error);
                    ToastHelper.showToast(LoginActivity.this, String.format(errorContent, resultCode, ""));
                }
            }
        });
    }

}
