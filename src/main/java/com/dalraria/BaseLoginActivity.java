/*
 * Runs the login screen. It binds the views of the concrete login screen and restores the saved
 * customer id, username and password from AppPrefs. It picks the customer or username UI style,
 * then starts validation and login through ApiClient. ApiClient reports back through the callbacks
 * of the implemented listener interfaces, and each callback moves onto the UI thread before
 * touching views. startLogin arms a 30-second TimeoutRunnable before calling login, and the
 * upgrade-popup path cancels it. SMS and OTP verification screens return through onActivityResult
 * with request codes 10001, 10006 and 20001, while browser SSO and the DingLoginState flow return
 * through onNewIntent.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.account.AppFlags;
import app.account.BackClickListener;
import app.account.BindResultDialog;
import app.account.CustomerIdWatcher;
import app.account.CustomerLoginClickListener;
import app.account.CustomerTabClickListener;
import app.account.DeviceBindDialog;
import app.account.ForgetPasswordClickListener;
import app.account.LoginHidePanelListener;
import app.account.LoginPasswordWatcher;
import app.account.LoginShowPanelListener;
import app.account.LoginUsernameWatcher;
import app.account.LowVersionDialog;
import app.account.TimeoutRunnable;
import app.account.UsernameLoginClickListener;
import app.account.UsernameTabClickListener;
import app.callback.AuthStepListener;
import app.callback.ConfigMarker;
import app.callback.ValidateUserListener;
import app.account.parser.ResultParser;
import app.account.util.ApiClient;
import app.account.util.AuthMethodFormatter;
import app.account.util.Logger;
import app.account.util.LogoutTask;
import app.account.util.SsoNotifyTask;
import app.account.util.ToastHelper;
import app.common.StringUtils;
import core.prefs.AppPrefs;

import com.google.gson.Gson;

import com.dalraria.entity.AuthConfigsDto;
import com.dalraria.entity.AuthMethod;
import com.dalraria.enums.BindResult;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.param.ValidateUserParam;
import com.dalraria.view.LoadingButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Abstract, yet onCreate and onNewIntent cast this to LoginActivity and write that subclass's
 * fields, so only that subclass can run the full setup.
 */
public abstract class BaseLoginActivity extends BaseActivity implements AuthStepListener, ConfigMarker, ValidateUserListener {

    /**
     * Set in onCreate only after the privacy-screen check passes, and reset to null in onDestroy,
     * so it is null while no set-up login screen exists.
     */
    public static BaseLoginActivity instance;
    /**
     * onNewIntent treats intent data as an SSO result only while this is true, and clears it
     * before processing so a repeated intent is ignored.
     */
    public static volatile boolean waitingSsoResult;
    /**
     * Replaced with a new Handler on every startLogin; the upgrade-popup path in onValidateUser
     * removes its pending callbacks and sets it to null.
     */
    public Handler timeoutHandler;
    public ArrayList<AuthConfigsDto> authConfigs;
    public ApiClient apiClient;
    /**
     * Decides which control shows progress in setButtonEnabled and onNewIntent. onCreate sets it
     * from the UIStyle extra or from whether a customer id is saved, and the DingLoginState flow
     * switches it to DINGDING.
     */
    public volatile LoginUIStyle uiStyle;
    /**
     * Kept as a field so onDestroy can dismiss a dialog that is still open.
     */
    public LowVersionDialog lowVersionDialog;
    /**
     * The three upgrade fields are written by onValidateUser and read later when the low-version
     * dialog is dismissed; a null upgradeVersion there means no upgrade info has arrived yet, and
     * a toast is shown instead.
     */
    public String upgradeDescription;
    public String upgradeVersion;
    public String upgradeUrl;
    public TextView forgetPasswordText;
    public CheckBox autoLoginCheck;
    public CheckBox rememberPassCheck;
    public EditText customerIdEdit;
    public EditText passwordEdit;
    public LoadingButton customerLoginButton;
    public LoadingButton usernameLoginButton;
    public LinearLayout loginContentLayout;
    public ConstraintLayout loadingLayout;
    public ImageView loadingImage;
    public ConstraintLayout customerTab;
    public ConstraintLayout usernameTab;
    /**
     * Stays false unless the launching intent carries the IsManual extra.
     */
    public boolean manualLogin = false;
    /**
     * Read once at construction: true only when the stored value is exactly "1", so a missing
     * preference (default "0") gives false; onForgetPasswordEnabled overwrites it later.
     */
    public boolean enableForgetPassword = "1".equals(AppPrefs.getString("EnableForgetPassword", "0"));

    /**
     * The timeout is posted before the request goes out, so TimeoutRunnable fires after 30000 ms
     * even if login never answers. new Handler() binds to the calling thread's looper, and the
     * callers in onValidateUser run on the UI thread. Every field of the parameter object is
     * passed to login unchanged.
     */
    public static void startLogin(BaseLoginActivity activity, ValidateUserParam validateUserParam) {
        activity.timeoutHandler = new Handler();
        activity.timeoutHandler.postDelayed(new TimeoutRunnable(activity), 30000L);
        activity.apiClient.login(validateUserParam.getAuthUrl(), validateUserParam.getUIStyle(), validateUserParam.getCustomerId(), validateUserParam.isManulLogin(), validateUserParam.getActivity(), validateUserParam.getId(), validateUserParam.getToken(), validateUserParam.isChangePass(), validateUserParam.getPassword(), validateUserParam.getUsername(), validateUserParam.getValication(), validateUserParam.getOtpMiddleToken(), validateUserParam.getMapParam(), validateUserParam.getAuthDingDto());
    }

    /**
     * caller is used only for the log line. true clears the spinners on both buttons, hides the
     * full-screen loading layout and deselects the username tab. false starts the spinner only on
     * the button for the current style: the customer button for CUSTOMER_UI, the username button
     * for every other style, DINGDING included.
     */
    public void setButtonEnabled(String caller, boolean enabled) {
        StringBuilder append = StringUtils.newBuilder("调用了-EnableBtn fromCtl:").append(caller).append("  isEnable:");
        append.append(enabled);
        Logger.debug(append.toString());
        if (enabled) {
            this.customerLoginButton.stopLoading();
            this.usernameLoginButton.stopLoading();
            this.showLoading(false);
            this.usernameTab.setSelected(false);
        } else if (this.uiStyle == LoginUIStyle.CUSTOMER_UI) {
            this.customerLoginButton.startLoading();
        } else {
            this.usernameLoginButton.startLoading();
        }
    }

    @Override
    public void stopLoading() {
        // Delegates to setButtonEnabled with true, which clears both button spinners and the
        // loading overlay.
        setButtonEnabled("stopLoading", true);
    }

    /**
     * Stops only the spinner animation; unlike showLoading(false), it leaves the content and
     * loading layouts as they are.
     */
    public void stopLoadingAnimation() {
        this.loadingImage.clearAnimation();
    }

    /**
     * Copies a bundled asset of the same name into the app's files directory, replacing the file's
     * contents each time. Reads and writes go through a 1,000,000-byte buffer. Any exception is
     * caught and logged with its message, so a failed copy never reaches the caller.
     */
    public void copyAssetFile(String fileName) {
        File file = new File(getFilesDir().getAbsolutePath() + "/" + fileName);
        try {
            // Short-circuit order: the executable bit is set only when the file was missing and
            // createNewFile succeeded, so an existing file keeps its current permissions; an error
            // is logged only when setting the bit fails.
            if (!file.exists() && file.createNewFile() && !file.setExecutable(true)) {
                Logger.error(getString(2131755237) + fileName);
            }
            OutputStream fileOutputStream = new FileOutputStream(file);
            InputStream input = getAssets().open(fileName);
            byte[] buffer = new byte[1000000];
            // read returns -1 at end of stream, which ends the loop; each pass writes exactly the
            // count just read, so a final partial chunk is not padded.
            for (int read = input.read(buffer); read > 0; read = input.read(buffer)) {
                fileOutputStream.write(buffer, 0, read);
            }
            fileOutputStream.flush();
            input.close();
            fileOutputStream.close();
            // Matching is by substring, with "dp" checked first: onCreate's "dp" logs the first
            // message, "engine.conf" the second, and "dispatch" neither, since it contains neither
            // substring.
            if (fileName.contains("dp")) {
                Logger.info(getString(2131755164));
            } else if (fileName.contains("engine")) {
                Logger.info(getString(2131755162));
            }
        } catch (Exception e) {
            Logger.error(getString(2131755272) + e.getMessage());
        }
    }

    /**
     * Swaps the form for the loading layout. The linear interpolator keeps the loaded animation at
     * constant speed, and hiding clears the animation so the image stops moving.
     */
    public void showLoading(boolean show) {
        if (show) {
            this.loginContentLayout.setVisibility(View.GONE);
            this.loadingLayout.setVisibility(View.VISIBLE);
            Animation loadAnimation = AnimationUtils.loadAnimation(this, 2130772001);
            loadAnimation.setInterpolator(new LinearInterpolator());
            this.loadingImage.startAnimation(loadAnimation);
        } else {
            this.loginContentLayout.setVisibility(View.VISIBLE);
            this.loadingLayout.setVisibility(View.GONE);
            this.loadingImage.clearAnimation();
        }
    }

    /**
     * An empty or null customer id falls back to the stored CUSTOMERID. The dialog is 85% of the
     * screen width, so 1080 px gives 918 px. It is shown only while the activity is not finishing,
     * and a BadTokenException from show is logged instead of crashing.
     */
    public void showInfoDialog(final String username, final String deviceId, String givenCustomerId, String token) {
        String customerId = givenCustomerId == null || givenCustomerId.isEmpty() ? AppPrefs.getString("CUSTOMERID", "") : givenCustomerId;
        DeviceBindDialog bindDialog = new DeviceBindDialog(this, username, customerId, token);
        Window window = bindDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.85);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);
        }
        if (!this.isFinishing()) {
            try {
                bindDialog.show();
            } catch (WindowManager.BadTokenException e) {
                Logger.error(this.getString(2131755083, e.getMessage()));
            }
        }
        // Attached after show, so it handles the user's later dismissal. finishRequested takes
        // precedence: it copies the username and device id to the clipboard on separate lines,
        // each ending in a newline. Otherwise a successful bind opens the APPLY_SUCCESS result
        // dialog.
        bindDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                DeviceBindDialog dialog = (DeviceBindDialog) dialogInterface;
                if (dialog.finishRequested) {
                    ClipboardManager clipboard = (ClipboardManager) BaseLoginActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText("Label", username + "\n" + deviceId + "\n");
                        clipboard.setPrimaryClip(clip);
                    }
                } else if (dialog.bindSuccess) {
                    BaseLoginActivity.this.showBindResultDialog(BindResult.APPLY_SUCCESS);
                }
            }
        });
    }

    /**
     * Uses the same 85%-width centred window and the same finishing and bad-token guards as
     * showInfoDialog.
     */
    public void showBindResultDialog(BindResult bindResult) {
        BindResultDialog bindResultDialog = new BindResultDialog(this, bindResult);
        Window window = bindResultDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.85);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);
        }
        if (!this.isFinishing()) {
            try {
                bindResultDialog.show();
            } catch (WindowManager.BadTokenException e) {
                Logger.error(getString(2131755083, e.getMessage()));
            }
        }
    }

    @Override
    public void onValidateUser(final int code, final String validateUrl, final String validateCustomerId, final boolean forceUpgrade, final String description, final String newVersion, final String downloadUrl, boolean isLowVersion, final ValidateUserParam validateUserParam) {
        upgradeDescription = description;
        upgradeVersion = newVersion;
        upgradeUrl = downloadUrl;
        Logger.debug(StringUtils.newBuilder("checked upgrade task info: mDes ").append(upgradeDescription).append(" mNewVersion:").append(upgradeVersion).append(" downloadUrl:").append(downloadUrl).toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Boolean> parse = ResultParser.parse(newVersion, forceUpgrade);
                // A missing key reads as false through the containsKey check rather than unboxing
                // a null Boolean.
                boolean showYellowDot = parse.containsKey("ShowYellowDot") ? parse.get("ShowYellowDot").booleanValue() : false;
                boolean popupDialog = parse.containsKey("PopupDlg") ? parse.get("PopupDlg").booleanValue() : false;
                // Upgrade available. With PopupDlg, the timeout is cancelled and the buttons
                // re-enabled so the dialog can wait for the user; login is not started here unless
                // show throws. Without PopupDlg, only the sidebar flag is saved and login
                // proceeds.
                if (showYellowDot) {
                    AppPrefs.putString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    if (popupDialog) {
                        Handler handler = BaseLoginActivity.this.timeoutHandler;
                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                            BaseLoginActivity.this.timeoutHandler = null;
                        }
                        BaseLoginActivity.this.setButtonEnabled("upgradeDialog show", true);
                        Dialog notifyDialog = AppPrefs.createNotifyDialog(BaseLoginActivity.this, true, forceUpgrade, description, newVersion, downloadUrl, null);
                        if (!BaseLoginActivity.this.isFinishing()) {
                            try {
                                notifyDialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                Logger.error(BaseLoginActivity.this.getString(2131755078, e.getMessage()));
                                // Puts the button back into its loading state before the fallback
                                // login, because it was re-enabled just before the failed show.
                                BaseLoginActivity.this.setButtonEnabled("upgradeDialog show Exception", false);
                                BaseLoginActivity.startLogin(BaseLoginActivity.this, validateUserParam);
                            }
                        }
                    } else {
                        BaseLoginActivity.startLogin(BaseLoginActivity.this, validateUserParam);
                    }
                    // Returning here skips writing "0" to the sidebar flag and skips the 502
                    // branch below.
                    return;
                }
                AppPrefs.putString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                // Code 502 goes to reauthenticate with the validated customer id and URL instead
                // of the normal login; every other code logs in with the original parameters.
                if (code == 502) {
                    BaseLoginActivity activity = BaseLoginActivity.this;
                    activity.apiClient.reauthenticate(validateCustomerId, validateUrl, activity);
                } else {
                    BaseLoginActivity.startLogin(BaseLoginActivity.this, validateUserParam);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Stays empty if reading the content extra throws, so the toast then shows an empty
        // string; in the switchSMS branch it is reused to hold the otpkey.
        String extra = "";
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            // content and firstLoginSuccess both mark the user logged in and clear the password
            // field; only content also shows its text as a toast.
            if (intent != null && intent.hasExtra("content")) {
                AppPrefs.setLoggedIn(true);
                this.passwordEdit.setText("");
                try {
                    extra = intent.getStringExtra("content");
                } catch (Exception e) {
                    Logger.debug(StringUtils.newBuilder("GetStringExtra:").append(e.getMessage()).toString());
                }
                ToastHelper.showToast(this, extra);
            } else if (intent != null && intent.hasExtra("firstLoginSuccess")) {
                AppPrefs.setLoggedIn(true);
                this.passwordEdit.setText("");
            } else if (intent != null && intent.hasExtra("switchSMS")) {
                Intent intent2 = new Intent();
                intent2.setClass(getApplicationContext(), SmsAuthActivity.class);
                intent2.putExtra("otpMiddleToken", intent.getStringExtra("otpMiddleToken"));
                intent2.putExtra("autoLoginOut", intent.getStringExtra("autoLoginOut"));
                intent2.putExtra("autoLogin", intent.getStringExtra("autoLogin"));
                intent2.putExtra("username", intent.getStringExtra("username"));
                intent2.putExtra("password", intent.getStringExtra("password"));
                intent2.putExtra("url", intent.getStringExtra("url"));
                intent2.putExtra("customerId", intent.getStringExtra("customerId"));
                intent2.putExtra("thirdPartyUser", intent.getStringExtra("thirdPartyUser"));
                intent2.putExtra("oauth2", intent.getStringExtra("oauth2"));
                intent2.putExtra("identityProvider", intent.getStringExtra("identityProvider"));
                intent2.putExtra("phoneNum", intent.getStringExtra("phoneNum"));
                intent2.putExtra("otpUser", intent.getStringExtra("otpUser"));
                intent2.putExtra("middleToken", intent.getStringExtra("middleToken"));
                intent2.putExtra("default2FAMethod", intent.getStringExtra("default2FAMethod"));
                if (intent.hasExtra("otpkey")) {
                    extra = intent.getStringExtra("otpkey");
                }
                // A non-empty otpkey is forwarded; without one, hiddenLostPhone=false is sent
                // instead.
                if (!extra.isEmpty()) {
                    intent2.putExtra("otpkey", extra);
                } else {
                    intent2.putExtra("hiddenLostPhone", false);
                }
                startActivityForResult(intent2, 20001);
            }
        } else if (requestCode == 10006 && resultCode == RESULT_OK) {
            if (intent != null && intent.hasExtra("firstLoginSuccess")) {
                AppPrefs.setLoggedIn(true);
                this.passwordEdit.setText("");
            }
        } else if (requestCode == 20001 && resultCode == RESULT_OK) {
            // Both code and customerId must be present. 401 opens the device-bind dialog with
            // ApiClient's last title as the username and its last message as the token; 1127 and
            // 1128 show the matching bind result; other codes do nothing.
            if (intent != null && intent.hasExtra("code") && intent.hasExtra("customerId")) {
                String code = intent.getStringExtra("code");
                String customerId = intent.getStringExtra("customerId");
                switch (code) {
                    case "401":
                        showInfoDialog(ApiClient.lastTitle, AppPrefs.getDeviceId(this), customerId, ApiClient.lastMessage);
                        break;
                    case "1127":
                        showBindResultDialog(BindResult.APPLY_PROCESS);
                        break;
                    case "1128":
                        showBindResultDialog(BindResult.DEVICE_DISABLED);
                        break;
                    default:
                        break;
                }
            } else if (intent != null && intent.hasExtra("switchOTP")) {
                // Keys differ from the SMS forwarding above: the user goes under "user" and the
                // SMS user under "smsUser".
                Intent intent3 = new Intent();
                intent3.putExtra("otpMiddleToken", intent.getStringExtra("otpMiddleToken"));
                intent3.putExtra("autoLoginOut", intent.getStringExtra("autoLoginOut"));
                intent3.putExtra("autoLogin", intent.getStringExtra("autoLogin"));
                intent3.putExtra("user", intent.getStringExtra("user"));
                intent3.putExtra("password", intent.getStringExtra("password"));
                intent3.putExtra("url", intent.getStringExtra("url"));
                intent3.putExtra("customerId", intent.getStringExtra("customerId"));
                intent3.putExtra("thirdPartyUser", intent.getStringExtra("thirdPartyUser"));
                intent3.putExtra("oauth2", intent.getStringExtra("oauth2"));
                intent3.putExtra("identityProvider", intent.getStringExtra("identityProvider"));
                intent3.putExtra("phoneNum", intent.getStringExtra("phoneNum"));
                intent3.putExtra("smsUser", intent.getStringExtra("smsUser"));
                intent3.putExtra("middleToken", intent.getStringExtra("middleToken"));
                intent3.putExtra("default2FAMethod", intent.getStringExtra("default2FAMethod"));
                String otpKey = "";
                if (intent.hasExtra("otpkey")) {
                    otpKey = intent.getStringExtra("otpkey");
                }
                // A non-empty otpkey routes to OtpActivity; otherwise OtpCodeVerify gets
                // hiddenLostPhone=false. Both start with 10001, so their results return to the
                // first branch.
                if (!otpKey.isEmpty()) {
                    intent3.putExtra("otpkey", otpKey);
                    intent3.setClass(getApplicationContext(), OtpActivity.class);
                } else {
                    intent3.putExtra("hiddenLostPhone", false);
                    intent3.setClass(getApplicationContext(), OtpCodeVerify.class);
                }
                startActivityForResult(intent3, 10001);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131427363);

        Logger.debug("login onCreate");
        // When launched with the brought-to-front flag, this new copy finishes at once after
        // setting its layout, and none of the fields below are set.
        if (!((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0)) {
            finish();
            return;
        }
        // Missing keys become "", so the null check only stops stored null values and returns
        // before any other setup. The sign-out URL swaps the last path segment: "a/b/login"
        // becomes "a/b/signout", while a URL with no slash is used unchanged. LogoutTask runs on
        // its own thread.
        if (getIntent().hasExtra("NeedSignOut")) {
            Map<String, String> loginData = AppPrefs.getLoginData();
            String authUrl;
            if (loginData.containsKey("AUTHURL")) {
                authUrl = loginData.get("AUTHURL");
            } else {
                authUrl = "";
            }
            String token = loginData.containsKey("TOKEN") ? loginData.get("TOKEN") : "";
            if (authUrl == null || token == null) {
                return;
            }
            int lastIndexOf = authUrl.lastIndexOf("/");
            String signOutUrl = lastIndexOf != -1 ? authUrl.substring(0, lastIndexOf) + "/signout" : authUrl;
            AppPrefs.setLoggedIn(true);
            ApiClient client = new ApiClient(this);
            String deviceId = AppPrefs.getDeviceId(client.context);
            new Thread(new LogoutTask(client, signOutUrl, token, deviceId)).start();
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Width is half the screen, and height keeps a 235:39 ratio with integer division: 1080 px
        // wide gives 540 and 540*39/235 = 89.
        ImageView imageView = (ImageView) findViewById(2131230986);
        if (imageView != null) {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = displayMetrics.widthPixels / 2;
            layoutParams.height = (layoutParams.width * 39) / 235;
            imageView.requestLayout();
        }
        // FIRSTRUNNING defaults to "1", so with no stored value the privacy screen opens and this
        // activity finishes without setting instance or binding views.
        if ("1".equals(AppPrefs.getString("FIRSTRUNNING", "1"))) {
            Intent intent2 = new Intent();
            intent2.setClass(getApplicationContext(), PrivacyActivity.class);
            startActivity(intent2);
            finish();
        } else {
            instance = this;
            this.apiClient = new ApiClient(this);
            CustomApplication.initialize();
            // The login screen is always a LoginActivity; its views are bound here
            LoginActivity activity = (LoginActivity) this;
            activity.customerIdEdit = (EditText) activity.findViewById(2131230886);
            Drawable drawable;
            if (AppFlags.appexEnabled) {
                drawable = activity.getResources().getDrawable(2131165315);
            } else {
                drawable = activity.getResources().getDrawable(2131165314);
            }
            // setCompoundDrawables draws with the drawable's existing bounds, so they are set to
            // its minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            // Stays null unless a cached METHOD_STR parses further down; switchLoginUIStyle then
            // receives null.
            AuthMethod authMethod = null;
            activity.customerIdEdit.setCompoundDrawables(drawable, null, null, null);
            activity.customerLoginButton = (LoadingButton) activity.findViewById(2131230875);
            activity.usernameEdit = (EditText) activity.findViewById(2131231046);
            activity.passwordEdit = (EditText) activity.findViewById(2131231044);
            activity.usernameLoginButton = (LoadingButton) activity.findViewById(2131231051);
            activity.backButton = (ImageButton) activity.findViewById(2131230810);
            activity.licenseImage = (ImageView) activity.findViewById(2131230888);
            if (AppFlags.appexEnabled) {
                activity.licenseImage.setImageResource(2131165315);
            } else {
                activity.licenseImage.setImageResource(2131165314);
            }
            activity.licenseText = (TextView) activity.findViewById(2131230890);
            activity.forgetPasswordText = (TextView) activity.findViewById(2131230954);
            activity.autoLoginCheck = (CheckBox) activity.findViewById(2131230808);
            activity.rememberPassCheck = (CheckBox) activity.findViewById(2131230809);
            activity.loginContentLayout = (LinearLayout) activity.findViewById(2131231040);
            activity.passwordAuthLayout = (LinearLayout) activity.findViewById(2131231041);
            activity.ssoLayout = (LinearLayout) activity.findViewById(2131231215);
            activity.customerTab = (ConstraintLayout) activity.findViewById(2131230909);
            activity.usernameTab = (ConstraintLayout) activity.findViewById(2131231216);
            activity.passwordAuthHint = (TextView) activity.findViewById(2131231217);
            activity.ssoEntryLink = (TextView) activity.findViewById(2131231045);
            activity.customerLayout = (LinearLayout) activity.findViewById(2131230889);
            activity.usernameLayout = (LinearLayout) activity.findViewById(2131231042);
            activity.loadingLayout = (ConstraintLayout) activity.findViewById(2131231043);
            activity.loadingImage = (ImageView) activity.findViewById(2131231308);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            Logger.debug(StringUtils.newBuilder("displayMetrics.widthPixels:").append(metrics.widthPixels).toString());
            Logger.debug("displayMetrics.heightPixels:" + metrics.heightPixels);
            // Screens 480 px tall or shorter get tighter padding and margins on the three input
            // fields.
            if (metrics.heightPixels <= 480) {
                activity.customerIdEdit.setPadding(0, 0, 0, 5);
                activity.usernameEdit.setPadding(0, 0, 0, 5);
                activity.passwordEdit.setPadding(0, 0, 0, 5);
                ((LinearLayout.LayoutParams) activity.customerIdEdit.getLayoutParams()).setMargins(0, 0, 0, 0);
                ((LinearLayout.LayoutParams) activity.usernameEdit.getLayoutParams()).setMargins(0, 0, 0, 0);
                ((LinearLayout.LayoutParams) activity.passwordEdit.getLayoutParams()).setMargins(0, 0, 0, 5);
            }
            // Both form layouts take three quarters of the screen width: 1080 px gives 810 px.
            activity.usernameLayout.getLayoutParams().width = (metrics.widthPixels * 3) / 4;
            activity.customerLayout.getLayoutParams().width = (metrics.widthPixels * 3) / 4;
            activity.customerIdEdit.requestLayout();
            activity.usernameEdit.requestLayout();
            activity.passwordEdit.requestLayout();
            activity.usernameLayout.requestLayout();
            activity.customerLayout.requestLayout();
            activity.ssoEntryLink.setOnClickListener(new LoginShowPanelListener(activity));
            activity.passwordAuthHint.setOnClickListener(new LoginHidePanelListener(activity));
            // Bundled binaries are copied only on a regular start
            boolean needCopyAssets;
            // Any of the extras InvalidToken, ChangePass or OrchForceLogout clears the flag; only
            // InvalidToken also shows a toast.
            if (activity.getIntent().hasExtra("InvalidToken")) {
                ToastHelper.showToast(activity, 2131755190);
                needCopyAssets = false;
            } else {
                needCopyAssets = true;
            }
            if (activity.getIntent().hasExtra("ChangePass")) {
                needCopyAssets = false;
            }
            if (activity.getIntent().hasExtra("OrchForceLogout")) {
                needCopyAssets = false;
            }
            TextView textView = (TextView) activity.findViewById(2131231361);
            if (textView != null) {
                textView.setText(activity.getString(2131755513, AppPrefs.getAppVersion(activity.getApplicationContext())));
            }
            // Logger is cleared before it is initialised with the application context, so only the
            // later log calls reach the new setup.
            Logger.clear();
            Logger.init(activity.getApplicationContext());
            // Logged only when ACCEPTPOLICY is exactly "1"; a missing value defaults to "0".
            if ("1".equals(AppPrefs.getString("ACCEPTPOLICY", "0"))) {
                Logger.info(activity.getString(2131755045));
            }
            String token = AppPrefs.getString("TOKEN", "");
            // A stored token with anything other than letters or digits is discarded
            boolean tokenValid = true;
            // An empty token passes the check. "abc123" is kept, while "abc-123" clears both TOKEN
            // and PASSWORD. isLetterOrDigit also accepts non-ASCII letters. The debug line logs
            // only the token's length.
            if (token != null) {
                for (int i = 0; i < token.length(); i++) {
                    if (!Character.isLetterOrDigit(token.charAt(i))) {
                        tokenValid = false;
                        break;
                    }
                }
            }
            if (!tokenValid) {
                AppPrefs.putString("TOKEN", "");
                AppPrefs.putString("PASSWORD", "");
                ToastHelper.showToast(activity, 2131755222);
                Logger.debug("Token: invalid, length " + token.length());
            }
            // Missing keys read as "". When only CUSTOMERID is stored, it is copied into
            // CUSTOMERIDSTR and saved, so later starts find it directly.
            Map<String, String> loginData = AppPrefs.getLoginData();
            String customerId;
            if (loginData.containsKey("CUSTOMERID")) {
                customerId = loginData.get("CUSTOMERID");
            } else {
                customerId = "";
            }
            String customerIdStr;
            if (loginData.containsKey("CUSTOMERIDSTR")) {
                customerIdStr = loginData.get("CUSTOMERIDSTR");
            } else {
                customerIdStr = "";
            }
            if (customerIdStr.isEmpty() && !customerId.isEmpty()) {
                AppPrefs.putString("CUSTOMERIDSTR", customerId);
                customerIdStr = customerId;
            }
            activity.customerIdEdit.setText(customerIdStr);
            // The license label shows the same id, shortened by AppPrefs.ellipsize with a limit of
            // 24.
            activity.licenseText.setText(AppPrefs.ellipsize(customerIdStr, 24));
            // Copies the three bundled files and creates a directory "0" under the files directory
            // if absent; mkdir's boolean result is not checked, and only thrown exceptions are
            // logged.
            if (needCopyAssets) {
                activity.copyAssetFile("dp");
                activity.copyAssetFile("engine.conf");
                activity.copyAssetFile("dispatch");
                File dataDir = new File(activity.getFilesDir().getAbsolutePath() + "/0");
                try {
                    if (!dataDir.exists()) {
                        dataDir.mkdir();
                    }
                } catch (Exception e) {
                    Logger.error(activity.getString(2131755099) + e.getMessage());
                }
            }
            if (activity.getIntent().hasExtra("IsManual")) {
                activity.manualLogin = activity.getIntent().getBooleanExtra("IsManual", false);
            }
            activity.outerAuth = AppPrefs.isThirdPartyLogin();
            // The default "-1" matches neither branch at the end, so the panel visibility set by
            // switchLoginUIStyle is left as is.
            String outerAuthPref = AppPrefs.getString("OUTERAUTH", "-1");
            // An explicit UIStyle extra wins and skips filling saved credentials. Otherwise an
            // empty saved customer id chooses CUSTOMER_UI and clears the cached METHOD_STR; a
            // saved id chooses USERNAME_UI and fills the stored username and password.
            if (activity.getIntent().hasExtra("UIStyle")) {
                activity.uiStyle = LoginUIStyle.fromValue(activity.getIntent().getIntExtra("UIStyle", 0));
            } else {
                if (TextUtils.isEmpty(customerId)) {
                    activity.uiStyle = LoginUIStyle.CUSTOMER_UI;
                } else {
                    activity.uiStyle = LoginUIStyle.USERNAME_UI;
                }
                if (activity.uiStyle == LoginUIStyle.CUSTOMER_UI) {
                    AppPrefs.putString("METHOD_STR", "");
                } else if (activity.uiStyle == LoginUIStyle.USERNAME_UI) {
                    String username = loginData.containsKey("USERNAME") ? loginData.get("USERNAME") : "";
                    String password = loginData.containsKey("PASSWORD") ? loginData.get("PASSWORD") : "";
                    activity.usernameEdit.setText(username);
                    activity.passwordEdit.setText(password);
                }
            }
            // Intent-supplied customer id and username fill only empty fields, so values restored
            // from preferences take priority.
            if (activity.getIntent().hasExtra("customerId") && activity.customerIdEdit.getText().toString().length() == 0) {
                String customerIdExtra = activity.getIntent().getStringExtra("customerId");
                activity.customerIdEdit.setText(customerIdExtra);
                activity.licenseText.setText(AppPrefs.ellipsize(customerIdExtra, 24));
            }
            if (activity.getIntent().hasExtra("username") && activity.usernameEdit.getText().toString().length() == 0) {
                activity.usernameEdit.setText(activity.getIntent().getStringExtra("username"));
            }
            String methodStr = AppPrefs.getString("METHOD_STR", "");
            Logger.debug("---login cache methodStr:" + methodStr);
            if (!TextUtils.isEmpty(methodStr)) {
                // Parsed with the formatter's Gson; authConfigs is replaced only when parsing
                // yields a non-null object.
                Gson gson = AuthMethodFormatter.createGson();
                authMethod = gson.fromJson(methodStr, AuthMethod.class);
                if (authMethod != null) {
                    activity.authConfigs = authMethod.getAuthConfigs();
                    Logger.debug(StringUtils.newBuilder("---logout from home authConfigs:").append(activity.authConfigs).toString());
                }
            }
            activity.switchLoginUIStyle(authMethod);
            if (activity.uiStyle == LoginUIStyle.USERNAME_UI) {
                // Only in the username UI: "1" or "2" shows the SSO panel instead of the password
                // form, and "0" shows the password form.
                if ("1".equals(outerAuthPref) || "2".equals(outerAuthPref)) {
                    activity.passwordAuthLayout.setVisibility(View.GONE);
                    activity.ssoLayout.setVisibility(View.VISIBLE);
                } else if ("0".equals(outerAuthPref)) {
                    activity.passwordAuthLayout.setVisibility(View.VISIBLE);
                    activity.ssoLayout.setVisibility(View.GONE);
                }
            }
            boolean privacyReturn = activity.getIntent().hasExtra("privacyReturn");
            // A password extra is used only when the field is still empty; tryAutoLogin is then
            // told that a password was supplied, and privacyReturn is passed along either way.
            if (activity.getIntent().hasExtra("password") && activity.passwordEdit.getText().toString().length() == 0) {
                String passwordExtra = activity.getIntent().getStringExtra("password");
                activity.passwordEdit.setText(passwordExtra);
                activity.tryAutoLogin(true, privacyReturn);
            } else {
                activity.tryAutoLogin(false, privacyReturn);
            }
            // Listeners and text watchers are attached last, so the setText calls above do not
            // trigger the watchers.
            activity.usernameLoginButton.setOnClickListener(new UsernameLoginClickListener(activity));
            activity.customerLoginButton.setOnClickListener(new CustomerLoginClickListener(activity));
            activity.customerTab.setOnClickListener(new CustomerTabClickListener(activity));
            activity.usernameTab.setOnClickListener(new UsernameTabClickListener(activity));
            activity.backButton.setOnClickListener(new BackClickListener(activity));
            activity.forgetPasswordText.setOnClickListener(new ForgetPasswordClickListener(activity));
            activity.customerIdEdit.addTextChangedListener(new CustomerIdWatcher(activity));
            activity.usernameEdit.addTextChangedListener(new LoginUsernameWatcher(activity));
            activity.passwordEdit.addTextChangedListener(new LoginPasswordWatcher(activity));
        }
    }

    @Override
    public void onDestroy() {
        // Clears the static reference and dismisses any open low-version dialog before the window
        // goes away.
        instance = null;
        Dialog dialog = this.lowVersionDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.lowVersionDialog = null;
        }
        super.onDestroy();
        Logger.debug("login onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("login retrun:onNewIntent");
        if (intent != null) {
            // Browser SSO result: handled only when data is present and an SSO result is awaited.
            // The scheme must be "com.dalraria" when appexEnabled, otherwise the package name. The
            // full URI and the stored CUSTOMERID go to SsoNotifyTask on a new thread.
            if (intent.getData() != null && waitingSsoResult) {
                Logger.debug("Received result from sso-browser");
                waitingSsoResult = false;
                Uri data = intent.getData();
                String scheme = data.getScheme();
                String packageScheme = AppFlags.appexEnabled ? "com.dalraria" : this.getPackageName();
                if (scheme != null && scheme.equals(packageScheme)) {
                    String customerId = AppPrefs.getString("CUSTOMERID", "");
                    Logger.debug("begin ssoNotifyOrchAuth");
                    // CUSTOMER_UI shows progress on the customer button; other styles use the
                    // full-screen loading layout.
                    if (this.uiStyle == LoginUIStyle.CUSTOMER_UI) {
                        this.customerLoginButton.startLoading();
                    } else {
                        this.showLoading(true);
                    }
                    ApiClient client = this.apiClient;
                    String uri = data.toString();
                    new Thread(new SsoNotifyTask(client, this, customerId, uri)).start();
                } else {
                    Logger.debug("scheme no equals packname");
                }
            } else if (intent.hasExtra("DingLoginState")) {
                int dingLoginState = intent.getIntExtra("DingLoginState", 0);
                Logger.debug("Received result from dingding-browser dingLoginState:" + dingLoginState);
                if (dingLoginState == 1) {
                    String authCode = intent.getStringExtra("AuthCode");
                    AuthConfigsDto authConfigsDto = CustomApplication.dingAuthDto;
                    Logger.debug("dingAuthDto:" + authConfigsDto);
                    if (authConfigsDto != null) {
                        authConfigsDto.setAuthCode(authCode);
                        LoginActivity activity = (LoginActivity) this;
                        String customerId = StringUtils.getText(activity.customerIdEdit);
                        String token = AppPrefs.getString("TOKEN", "");
                        // The loading indicator is chosen from the previous style before uiStyle
                        // becomes DINGDING; DINGDING stays set afterwards, so later
                        // setButtonEnabled(false) calls use the username button.
                        if (activity.uiStyle == LoginUIStyle.CUSTOMER_UI) {
                            activity.customerLoginButton.startLoading();
                        } else {
                            activity.showLoading(true);
                        }
                        activity.uiStyle = LoginUIStyle.DINGDING;
                        // Logs in with the customer id from the input field, empty username and
                        // password, and the stored token.
                        activity.doLogin(customerId, "", "", null, token, authConfigsDto);
                    }
                } else if (dingLoginState == 0) {
                    Logger.debug("login-ding login fail. state:" + intent.getStringExtra("state") + " error:"
                            + intent.getStringExtra("error"));
                    ToastHelper.showToast(this, getString(2131755221));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("login onResume");
        // loginVisible is true from resume until stop; pausing alone does not clear it.
        BaseActivity.loginVisible = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("login onStop");
        BaseActivity.loginVisible = false;
    }

    @Override
    public void onAuthError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lowVersionDialog = new LowVersionDialog(BaseLoginActivity.this, message);
                try {
                    lowVersionDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    Logger.error(getString(2131755408) + e.getMessage());
                }

                lowVersionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Acts only when the user asked to upgrade and the activity is still
                        // alive. It then opens a forced notify dialog from the upgrade info stored
                        // by onValidateUser, or shows a toast when no version was received.
                        if (((LowVersionDialog) dialogInterface).upgradeRequested && !BaseLoginActivity
                                .this.isFinishing()) {
                            try {
                                if (BaseLoginActivity.this.upgradeVersion != null) {
                                    Logger.debug("low version upgrade task info: mDes " + BaseLoginActivity.this.upgradeDescription
                                            + " mNewVersion:" + BaseLoginActivity.this.upgradeVersion + " downloadUrl:"
                                            + BaseLoginActivity.this.upgradeUrl);

                                    Dialog a = AppPrefs.createNotifyDialog(BaseLoginActivity.this, true, true,
                                            BaseLoginActivity.this.upgradeDescription, BaseLoginActivity.this.upgradeVersion,
                                            BaseLoginActivity.this.upgradeUrl, null);

                                    if (!BaseLoginActivity.this.isFinishing()) {
                                        try {
                                            a.show();
                                        } catch (WindowManager.BadTokenException e) {
                                            Logger.error(getString(2131755078, e.getMessage()));
                                        }
                                    }
                                } else {
                                    ToastHelper.showToast(BaseLoginActivity.this, 2131755474);
                                }
                            } catch (WindowManager.BadTokenException e) {
                                Logger.error(getString(2131755078, e.getMessage()));
                            }
                        }
                    }
                });

            }
        });
    }

    @Override
    public void onForgetPasswordEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    BaseLoginActivity.this.enableForgetPassword = true;
                } else {
                    BaseLoginActivity.this.enableForgetPassword = false;
                }
                BaseLoginActivity activity = BaseLoginActivity.this;
                if (activity.enableForgetPassword) {
                    activity.forgetPasswordText.setVisibility(View.VISIBLE);
                } else {
                    activity.forgetPasswordText.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
