package com.dalraria;

import static com.dalraria.Steps.customerStep;
import static com.dalraria.Steps.logIn;
import static com.dalraria.Steps.started;
import static com.dalraria.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import app.account.DeviceBindDialog;
import app.account.WaitingDialog;
import core.prefs.AppPrefs;
import orchestrator.OrchestratorStandIn;

@RunWith(RobolectricTestRunner.class)
public class SecondFactorTest {
    OrchestratorStandIn orch;
    LoginActivity login;

    @Before
    public void setUp() throws Exception {
        orch = Steps.startOrchestrator();
        login = customerStep("1001").get();
    }

    @After
    public void tearDown() {
        orch.stop();
    }

    <T extends Activity> T open(Class<T> type, String user, String password) {
        logIn(login, user, password);
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    static void enter(OtpCodeVerify otp, String code) {
        TextView[] inputs = {otp.otpInput1, otp.otpInput2, otp.otpInput3, otp.otpInput4, otp.otpInput5, otp.otpInput6};
        for (int i = 0; i < code.length(); i++) {
            inputs[i].setText(code.substring(i, i + 1));
        }
        otp.verifyButton.performClick();
    }

    String totp(String user) {
        return OrchestratorStandIn.totp(orch.user("1001", user).get("otpKey").getAsString(), System.currentTimeMillis());
    }

    @Test
    public void smsCodeIsSentThenVerified() {
        SmsAuthActivity sms = open(SmsAuthActivity.class, "bob", "Secret#22");
        assertEquals("+15550101", ((TextView) sms.findViewById(R.id.phone_view)).getText().toString());
        sms.sendCodeView.performClick();
        waitFor(() -> sms.getString(R.string.tip_pls_input_auth_code).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sms.sendCodeView.getText().toString().startsWith(sms.getString(R.string.str_send_auth_code) + "("));
        String code = orch.smsSent.get("1001/bob");
        sms.codeInput.setText(code.equals("000000") ? "111111" : "000000");
        sms.submitButton.performClick();
        waitFor(() -> "Wrong SMS code".equals(ShadowToast.getTextOfLatestToast()));
        sms.codeInput.setText(code);
        sms.submitButton.performClick();
        waitFor(() -> sms.isFinishing());
        started(AppexMainActivity.class);
    }

    @Test
    public void unboundDeviceAfterTheSmsCodeReturnsToBinding() {
        SmsAuthActivity sms = open(SmsAuthActivity.class, "fay", "Secret#88");
        sms.sendCodeView.performClick();
        waitFor(() -> orch.smsSent.containsKey("1001/fay"));
        sms.codeInput.setText(orch.smsSent.get("1001/fay"));
        sms.submitButton.performClick();
        waitFor(() -> sms.isFinishing());
        Intent result = shadowOf(sms).getResultIntent();
        assertEquals("401", result.getStringExtra("code"));
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DeviceBindDialog);
        assertEquals(login.getString(R.string.hint_username) + ":fay",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title_username)).getText().toString());
    }

    @Test
    public void authenticatorCodeIsVerified() throws Exception {
        OtpCodeVerify otp = open(OtpCodeVerify.class, "tom", "Secret#77");
        enter(otp, "12345");
        assertEquals(otp.getString(R.string.otp_enter_six_digits), ShadowToast.getTextOfLatestToast());
        String good = totp("tom");
        enter(otp, good.equals("000000") ? "111111" : "000000");
        waitFor(() -> "Wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", otp.otpInput1.getText().toString());
        // a network's sign-in page answers in place of the orchestrator: verify can be pressed again
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("<html>Sign in to this network</html>".getBytes());
            ex.close();
        });
        portal.start();
        String url = otp.url;
        otp.url = "http://127.0.0.1:" + portal.getAddress().getPort() + "/auth";
        enter(otp, totp("tom"));
        waitFor(() -> !otp.verifyButton.loading);
        portal.stop(0);
        otp.url = url;
        enter(otp, totp("tom"));
        started(AppexMainActivity.class);
    }

    @Test
    public void switchesFromSmsToAuthenticatorAndBack() {
        SmsAuthActivity sms = open(SmsAuthActivity.class, "bob", "Secret#22");
        sms.findViewById(R.id.authenticator_button).performClick();
        Intent switchOtp = shadowOf(sms).getResultIntent();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, switchOtp);
        OtpCodeVerify otp = Robolectric.buildActivity(OtpCodeVerify.class, started(OtpCodeVerify.class)).setup().get();
        assertEquals(View.VISIBLE, otp.findViewById(R.id.btn_switch_otp).getVisibility());
        otp.findViewById(R.id.btn_switch_otp).performClick();
        shadowOf(login).receiveResult(new Intent(login, OtpCodeVerify.class), Activity.RESULT_OK, shadowOf(otp).getResultIntent());
        SmsAuthActivity again = Robolectric.buildActivity(SmsAuthActivity.class, started(SmsAuthActivity.class)).setup().get();
        assertEquals("+15550101", ((TextView) again.findViewById(R.id.phone_view)).getText().toString());
    }

    @Test
    public void lostPhoneResetsTheAuthenticator() {
        login.rememberPassCheck.setChecked(true);
        OtpCodeVerify otp = open(OtpCodeVerify.class, "tom", "Secret#77");
        otp.findViewById(R.id.btn_lost_phone).performClick();
        WaitingDialog dialog = (WaitingDialog) ShadowDialog.getLatestDialog();
        dialog.loadingButton.performClick();
        OtpActivity bind = Robolectric.buildActivity(OtpActivity.class, started(OtpActivity.class)).setup().get();
        String newKey = orch.user("1001", "tom").get("otpKey").getAsString();
        assertTrue(((TextView) bind.findViewById(R.id.otp_key_text)).getText().toString().contains(newKey));
        assertNotEquals(bind.getString(R.string.otp_missing_params), ShadowToast.getTextOfLatestToast());
        enter(bind, totp("tom"));
        started(AppexMainActivity.class);
        assertEquals("1", AppPrefs.getString("AUTOLOGIN", ""));
        assertEquals("0", AppPrefs.getString("AUTOLOGINOUT", ""));
        assertEquals("0", AppPrefs.getString("OUTERAUTH", ""));
    }

    @Test
    public void firstAuthenticatorIsBoundOnTheBindingScreen() {
        OtpActivity bind = open(OtpActivity.class, "olivia", "Secret#33");
        String key = orch.user("1001", "olivia").get("otpKey").getAsString();
        assertTrue(((TextView) bind.findViewById(R.id.otp_key_text)).getText().toString().contains(key));
        assertEquals(View.INVISIBLE, bind.findViewById(R.id.btn_lost_phone).getVisibility());
        enter(bind, totp("olivia"));
        started(AppexMainActivity.class);
    }
}
