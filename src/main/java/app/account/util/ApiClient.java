package app.account.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.dalraria.BaseActivity;
import com.dalraria.BaseLoginActivity;
import com.dalraria.R;
import com.dalraria.entity.AuthConfigsDto;
import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.entity.UpgradeNoticeDto;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.DisconnectReason;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.param.ValidateUserParam;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.account.UpgradeNoticeDialog;
import app.callback.AuthStepListener;
import app.callback.ConfigMarker;
import app.callback.ProfileResultListener;
import app.callback.PwdRuleListener;
import app.callback.ResponseDetailListener;
import app.callback.ResponseListener;
import app.callback.ResultListener;
import app.callback.SessionInfoListener;
import app.callback.ValidateUserListener;
import core.prefs.AppPrefs;

/**
 * The orchestrator client: JSON over HTTP, each call on a worker thread, callbacks on the main thread.
 * The customer lookup and version check go to the orchestrator address (pref ORCH_URL, by default the
 * string orchestrator_url); every other endpoint is a sibling of the customer's auth URL.
 */
public class ApiClient {
    public static String IDENTITY_PROVIDER_OAUTH2 = "oauth2";
    public static String IDENTITY_PROVIDER_DING = "dingtalk";
    public static String lastTitle;
    public static String lastMessage;
    public static String lastRecoverCode;
    public static String ssoState;
    public static String ssoVerifier;
    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int timeoutMillis = 15000;

    public ApiClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static String orchestratorUrl(Context context) {
        return AppPrefs.getString("ORCH_URL", context.getString(R.string.orchestrator_url));
    }

    /** The endpoint beside the auth URL: ".../auth" becomes ".../name". */
    public static String sibling(String authUrl, String name) {
        int index = authUrl.lastIndexOf("/");
        return (index != -1 ? authUrl.substring(0, index) : authUrl) + "/" + name;
    }

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** One HTTP exchange; network failures come back as AuthStatus codes. */
    public ResponseResult request(String method, String url, JSONObject body, String token, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("X-LW-AUTH-HEADER", token);
            }
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[4096];
                for (int n = in.read(b); n > 0; n = in.read(b)) {
                    buf.write(b, 0, n);
                }
                in.close();
            }
            String content = buf.toString("UTF-8");
            if (code >= 300 && code < 400) {
                content = conn.getHeaderField("Location");
            }
            return new ResponseResult(code, content);
        } catch (SocketTimeoutException e) {
            return new ResponseResult(AuthStatus.TIMEOUT.getValue(), "");
        } catch (UnknownHostException e) {
            return new ResponseResult(AuthStatus.UNKNOWNHOST.getValue(), "");
        } catch (Exception e) {
            Logger.debug("request " + url + " failed: " + e);
            return new ResponseResult(AuthStatus.CONNECTERROR.getValue(), "");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (Exception ignored) {
        }
        return o;
    }

    public void background(Runnable r) {
        new Thread(r).start();
    }

    /** Checks the client version first, then hands the login to v.onValidateUser; without v logs in directly. */
    public void login(final String customerId, final String password, final String username, final String authUrl, final String token,
                      final AuthStepListener l, final String verifyCode, final String otpMiddleToken, final boolean changePass,
                      final LoginUIStyle style, final boolean isManual, final ValidateUserListener v, final Map<String, String> headers,
                      final AuthConfigsDto ding, ConfigMarker c, Activity a) {
        if (v == null) {
            login(authUrl, style, customerId, isManual, l, "", token, changePass, password, username, verifyCode, otpMiddleToken, headers, ding);
            return;
        }
        checkVersion(authUrl, customerId, v, new ValidateUserParam(customerId, password, username, authUrl, token, l, "",
                verifyCode, otpMiddleToken, changePass, style, isManual, headers, ding));
    }

    public void checkVersion(final String authUrl, final String customerId, final ValidateUserListener v, final ValidateUserParam param) {
        background(new Runnable() {
            @Override
            public void run() {
                ResponseResult r = request("GET", orchestratorUrl(context) + "/version?current="
                        + encode(AppPrefs.getAppVersion(context)), null, null, null);
                final JSONObject o = parse(r.getContent());
                final JSONObject notice = o.optJSONObject("notice");
                if (notice != null && v instanceof Activity) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            UpgradeNoticeDto dto = AuthMethodFormatter.createGson().fromJson(notice.toString(), UpgradeNoticeDto.class);
                            new UpgradeNoticeDialog((Activity) v, dto, o.optBoolean("forceUpgrade")).show();
                        }
                    });
                }
                v.onValidateUser(r.getCode(), authUrl, customerId, o.optBoolean("forceUpgrade"), o.optString("description", null),
                        o.optString("newVersion", null), o.optString("downloadUrl", null), o.optBoolean("lowVersion"), param);
            }
        });
    }

    public static JSONObject parse(String content) {
        try {
            return new JSONObject(content);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** The authentication itself: customer lookup, password (or second factor), SSO start or DingTalk code. */
    public void login(final String authUrl, final LoginUIStyle style, final String customerId, boolean isManual, final AuthStepListener l,
                      String id, final String token, final boolean changePass, final String password, final String username,
                      final String verifyCode, final String otpMiddleToken, final Map<String, String> headers, final AuthConfigsDto ding) {
        background(new Runnable() {
            @Override
            public void run() {
                final String sn = AppPrefs.getDeviceId(context);
                if (ding == null && (authUrl == null || authUrl.isEmpty())) {
                    resolveCustomer(customerId, password, username, sn, l);
                } else if (style == LoginUIStyle.SSO) {
                    startSso(authUrl, customerId, username, sn, l);
                } else {
                    String url = authUrl == null || authUrl.isEmpty() ? AppPrefs.getString("AUTHURL", "") : authUrl;
                    // an automatic login of a stored SSO or DingTalk account (its session token) stays that kind of login
                    String outer = isManual || token == null || token.isEmpty() ? "0" : AppPrefs.getString("OUTERAUTH", "0");
                    AuthStep step = ding != null || "2".equals(outer) ? AuthStep.DingAUTH : "1".equals(outer) ? AuthStep.OAUTH2 : AuthStep.USER;
                    JSONObject body = json("customerId", customerId, "username", username, "password", password,
                            "deviceId", sn, "clientVersion", AppPrefs.getAppVersion(context), "changePass", changePass);
                    try {
                        if (ding != null) {
                            body = json("customerId", customerId, "appId", ding.getAppId(), "authCode", ding.getAuthCode(),
                                    "state", ding.getState(), "deviceId", sn, "clientVersion", AppPrefs.getAppVersion(context));
                        } else if (verifyCode != null && !verifyCode.isEmpty()) {
                            body.put("verifyCode", verifyCode);
                            body.put("otp", "1".equals(AppPrefs.getString("OTPTOKEN", "0")));
                            body.put("otpMiddleToken", otpMiddleToken);
                        }
                    } catch (Exception ignored) {
                    }
                    ResponseResult r = request("POST", ding != null ? sibling(url, "ding/login") : url, body, token, headers);
                    deliver(step, null, answer(r), customerId, password, username, url, sn, l);
                }
            }
        });
    }

    /** 200 means authenticated (code 0); the other answers are checked for what the screens need. */
    public ResponseResult answer(ResponseResult r) {
        if (r.getCode() == 200) {
            return new ResponseResult(0, r.getContent());
        }
        if (r.getCode() == 404) {
            return new ResponseResult(AuthStatus.ORCH_CONFIG_CHAGNE.getValue(), r.getContent());
        }
        if (r.getCode() == 426) {
            return new ResponseResult(AuthStatus.CLIENT_VERSION_LOW.getValue(), r.getContent());
        }
        if (r.getCode() == 401 && r.getContent().contains("binding")) {
            JSONObject o = parse(r.getContent());
            lastTitle = o.optString("title", "");
            lastMessage = o.optString("bindToken", "");
            JSONArray codes = o.optJSONArray("recoverCode");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; codes != null && i < codes.length(); i++) {
                builder.append(i == 0 ? "· " : "\n· ").append(codes.optString(i));
            }
            lastRecoverCode = builder.toString();
        }
        return r;
    }

    public void deliver(final AuthStep step, final AuthMethod method, final ResponseResult r, final String customerId, final String password,
                        final String username, final String authUrl, final String sn, final AuthStepListener l) {
        if (r.getCode() == AuthStatus.CLIENT_VERSION_LOW.getValue()) {
            l.onAuthError(r.getContent());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                l.onAuthStep(step, method, r, customerId, password, username, authUrl, sn);
            }
        });
    }

    public void resolveCustomer(String customerId, String password, String username, String sn, AuthStepListener l) {
        ResponseResult r = request("GET", orchestratorUrl(context) + "/customer/" + encode(customerId), null, null, null);
        if (r.getCode() != 200) {
            deliver(AuthStep.CUSTOMERID, null, r, customerId, password, username, "", sn, l);
            return;
        }
        JSONObject o = parse(r.getContent());
        String authUrl = o.optString("authUrl", "");
        AuthMethod method = AuthMethodFormatter.createGson().fromJson(o.optString("authMethod", "{}"), AuthMethod.class);
        AppPrefs.putString("CUSTOMERID", customerId);
        AppPrefs.putString("CUSTOMERIDSTR", customerId);
        AppPrefs.putString("AUTHURL", authUrl);
        AppPrefs.putString("EnableForgetPassword", method.isEnableForgetPassword() ? "1" : "0");
        l.onForgetPasswordEnabled(method.isEnableForgetPassword());
        deliver(AuthStep.CUSTOMERID, method, new ResponseResult(AuthStatus.SWITCH_TO_LOCAL_UI.getValue(), r.getContent()),
                customerId, password, username, authUrl, sn, l);
    }

    /** Asks the orchestrator where to sign in and opens that page in the browser (PKCE, state checked on return). */
    public void startSso(String authUrl, String customerId, String username, String sn, AuthStepListener l) {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        ssoVerifier = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        ssoState = Long.toHexString(new SecureRandom().nextLong());
        String challenge;
        try {
            challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(ssoVerifier.getBytes(StandardCharsets.US_ASCII)),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            challenge = "";
        }
        ResponseResult r = request("GET", sibling(authUrl, "sso/start") + "?customerId=" + encode(customerId) + "&state=" + ssoState
                + "&code_challenge=" + challenge + "&redirect_uri=" + encode(context.getPackageName() + "://sso"), null, null, null);
        String url = parse(r.getContent()).optString("url", "");
        if (r.getCode() != 200 || url.isEmpty()) {
            deliver(AuthStep.OAUTH2, null, r.getCode() == 200 ? new ResponseResult(AuthStatus.OAUTH2_FAILED.getValue(), "") : r,
                    customerId, "", username, authUrl, sn, l);
            return;
        }
        BaseLoginActivity.waitingSsoResult = true;
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        deliver(AuthStep.OAUTH2, null, new ResponseResult(AuthStatus.OPEN_BROWSER.getValue(), ""), customerId, "", username, authUrl, sn, l);
    }

    /** Completes an SSO login from the redirect the browser came back with. */
    public void ssoNotify(String customerId, String redirectUri, AuthStepListener l) {
        String authUrl = AppPrefs.getString("AUTHURL", "");
        String sn = AppPrefs.getDeviceId(context);
        Uri uri = Uri.parse(redirectUri);
        String code = uri.getQueryParameter("code");
        ResponseResult r;
        if (uri.getQueryParameter("error") != null) {
            r = new ResponseResult(AuthStatus.NO_RESULT_RETURN_BROWSER.getValue(), uri.getQueryParameter("error"));
        } else if (code == null || uri.getQueryParameter("state") == null) {
            r = new ResponseResult(AuthStatus.MISSING_PARAM.getValue(), "");
        } else if (!uri.getQueryParameter("state").equals(ssoState)) {
            r = new ResponseResult(AuthStatus.INVALID_STATE_PARAM.getValue(), "");
        } else if (code.length() != 32) {
            r = new ResponseResult(AuthStatus.INVALID_CODE_LENGTH.getValue(), String.valueOf(code.length()));
        } else {
            r = answer(request("POST", sibling(authUrl, "sso/token"), json("customerId", customerId, "code", code,
                    "code_verifier", ssoVerifier, "deviceId", sn, "clientVersion", AppPrefs.getAppVersion(context)), null, null));
            if (r.getCode() == 400) {
                r = new ResponseResult(AuthStatus.INVALID_CODE_CHALLENGE.getValue(), r.getContent());
            } else if (r.getCode() != 0 && r.getCode() != 401 && !r.getContent().matches("(?s).*11(08|12|27|28).*")) {
                r = new ResponseResult(AuthStatus.OAUTH2_FAILED.getValue(), r.getContent());
            }
        }
        ssoState = null;
        deliver(AuthStep.OAUTH2, null, r, customerId, "", parse(r.getContent()).optString("accountName", ""), authUrl, sn, l);
    }

    /** After a 502: looks the customer up again (its orchestrator may have moved), then releases the caller's spinner. */
    public void reauthenticate(final String customerId, String authUrl, final BaseActivity a) {
        background(new Runnable() {
            @Override
            public void run() {
                ResponseResult r = request("GET", orchestratorUrl(context) + "/customer/" + encode(customerId), null, null, null);
                String newUrl = parse(r.getContent()).optString("authUrl", "");
                if (r.getCode() == 200 && !newUrl.isEmpty()) {
                    AppPrefs.putString("AUTHURL", newUrl);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        a.stopLoading();
                    }
                });
            }
        });
    }

    public void requestPwdRules(final String authUrl, final String customerId, final PwdRuleListener l) {
        background(new Runnable() {
            @Override
            public void run() {
                ResponseResult r = request("GET", sibling(authUrl, "pwdrules") + "?customerId=" + encode(customerId), null,
                        AppPrefs.getString("TOKEN", ""), null);
                FirstPwdRuleArr rules = null;
                if (r.getCode() == 200) {
                    try {
                        rules = AuthMethodFormatter.createGson().fromJson(r.getContent(), FirstPwdRuleArr.class);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }
                l.onPwdRules(rules, r.getCode(), r.getContent());
            }
        });
    }

    public void resetPassword(final String url, final String oldPwd, final String newPwd, final String token, final String customerId,
                              final ResultListener l) {
        background(new Runnable() {
            @Override
            public void run() {
                l.onResult(request("POST", url, json("customerId", customerId, "oldPassword", oldPwd, "newPassword", newPwd), token, null));
            }
        });
    }

    /** Forgot password: sets a new one, proven by the SMS code sent to the user's phone. */
    public void forgetPassword(final String url, final String customerId, final String username, final String verifyCode,
                               final String newPwd, final ResultListener l) {
        background(new Runnable() {
            @Override
            public void run() {
                l.onResult(request("POST", url, json("customerId", customerId, "username", username, "verifyCode", verifyCode,
                        "newPassword", newPwd), null, null));
            }
        });
    }

    /** Asks the orchestrator to send an SMS code; the answer arrives on h as message 12288 (int "code", String "content"). */
    public void sendSmsCode(final String url, final int customerId, final String username, final String phone, boolean b1,
                            final String middleToken, String s, final Handler h, Object o, boolean b2) {
        background(new Runnable() {
            @Override
            public void run() {
                ResponseResult r = request("POST", url, json("customerId", String.valueOf(customerId), "username", username,
                        "phoneNumber", phone, "middleToken", middleToken), null, null);
                Message msg = h.obtainMessage(12288);
                Bundle data = new Bundle();
                data.putInt("code", r.getCode());
                data.putString("content", r.getCode() == 200 ? "" : r.getContent());
                msg.setData(data);
                h.sendMessage(msg);
            }
        });
    }

    /** Lost phone: the orchestrator issues a new authenticator key for the pending login. */
    public void resetOtp(final String url, final String customerId, final String otpMiddleToken, final SessionInfoListener l) {
        background(new Runnable() {
            @Override
            public void run() {
                ResponseResult r = request("POST", sibling(url, "otp/reset"), json("customerId", customerId,
                        "otpMiddleToken", otpMiddleToken), null, null);
                JSONObject o = parse(r.getContent());
                l.onSessionInfo(r.getCode(), r.getContent(), o.optString("otpMiddleToken"), o.optString("user"), o.optString("otpKey"));
            }
        });
    }

    public void signOut(String url, String token, String deviceId) {
        ResponseResult r = request("POST", url, json("deviceId", deviceId), token, null);
        Logger.debug("sign out: " + r.getCode());
    }

    public ResponseResult applyBinding(String url, String customerId, String username, String deviceId, String token) {
        return request("POST", url, json("customerId", customerId, "username", username, "deviceId", deviceId, "bindToken", token), null, null);
    }

    /** The tunnel parameters for this session, handed to l.onProfileResult. */
    public void requestConnInfo(final String customerId, final String authUrl, final ProfileResultListener l) {
        background(new Runnable() {
            @Override
            public void run() {
                ResponseResult r = request("POST", sibling(authUrl, "connection"), json("customerId", customerId,
                        "deviceId", AppPrefs.getDeviceId(context)), AppPrefs.getString("TOKEN", ""), null);
                if (r.getCode() == 200) {
                    r = new ResponseResult(0, r.getContent());
                }
                JSONObject o = r.getCode() == 0 ? parse(r.getContent()) : new JSONObject();
                l.onProfileResult(r, integer(o, "customerNo"), o.optString("commAddr", null), integer(o, "cpeId"), integer(o, "orchId"),
                        o.optString("filterUrl", null), o.optString("sessionKey", null), integer(o, "customerId"),
                        o.optString("filterViewName", null), integer(o, "filterChangeset"), o.optString("countryNo", ""),
                        o.optJSONArray("backupCommAddrs"), o.optJSONArray("altCommAddrs"), o.optBoolean("filterViewNamed"),
                        o.optString("authToken", null), o.optString("nickname", null), o.optJSONArray("altDnsList"),
                        o.optJSONArray("backupDnsList"));
            }
        });
    }

    public static Integer integer(JSONObject o, String key) {
        return o.has(key) ? o.optInt(key) : null;
    }

    public void requestFilter(final String version, final String url, final ResponseDetailListener l) {
        background(new Runnable() {
            @Override
            public void run() {
                ResponseResult r = request("GET", url, null, AppPrefs.getString("TOKEN", ""), null);
                l.onResponseDetail(r.getCode() == 200 ? new ResponseResult(0, r.getContent()) : r, version, url);
            }
        });
    }

    /** Tells the orchestrator the tunnel is going down; the answer carries the reason back. */
    public void requestDisconnect(final DisconnectReason reason, final ResponseListener l) {
        background(new Runnable() {
            @Override
            public void run() {
                ResponseResult r = request("POST", sibling(AppPrefs.getString("AUTHURL", ""), "disconnect"),
                        json("reason", String.valueOf(reason)), AppPrefs.getString("TOKEN", ""), null);
                if (r.getCode() == 200) {
                    r = new ResponseResult(0, r.getContent());
                }
                r.reason = reason;
                l.onResponse(r);
            }
        });
    }

    public ResponseResult heartbeat(String token, Integer customerId) {
        return request("POST", sibling(AppPrefs.getString("AUTHURL", ""), "heartbeat"),
                json("deviceId", AppPrefs.getDeviceId(context), "customerId", customerId), token, null);
    }
}
