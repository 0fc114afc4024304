package com.dalraria;

import static com.dalraria.Steps.customerStep;
import static com.dalraria.Steps.logIn;
import static com.dalraria.Steps.started;
import static com.dalraria.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.dalraria.view.LoadingButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import app.account.BindResultDialog;
import app.account.DeviceBindDialog;
import app.account.LowVersionDialog;
import core.prefs.AppPrefs;
import orchestrator.OrchestratorStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    OrchestratorStandIn orch;

    @Before
    public void setUp() throws Exception {
        orch = Steps.startOrchestrator();
    }

    @After
    public void tearDown() {
        orch.stop();
    }

    @Test
    public void customerIdResolvesToUsernameStep() {
        LoginActivity login = customerStep("1001").get();
        assertEquals(orch.base + "/c/1001/auth", AppPrefs.getString("AUTHURL", ""));
        assertEquals(View.GONE, login.customerLayout.getVisibility());
        assertEquals(View.VISIBLE, login.passwordAuthLayout.getVisibility());
        assertEquals(View.VISIBLE, login.forgetPasswordText.getVisibility());
        assertEquals(View.VISIBLE, login.usernameTab.getVisibility());
        assertEquals(View.VISIBLE, login.customerTab.getVisibility());
    }

    @Test
    public void unknownCustomerShowsServerMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.customerIdEdit.setText("9999");
        login.customerLoginButton.performClick();
        waitFor(() -> !login.customerLoginButton.loading);
        assertEquals("Unknown customer ID 9999", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.customerLayout.getVisibility());
    }

    @Test
    public void removedCustomerConfigurationReturnsToTheCustomerStep() {
        LoginActivity login = customerStep("1001").get();
        orch.data.getAsJsonObject("customers").remove("1001");
        logIn(login, "alice", "Secret#11");
        waitFor(() -> login.customerLayout.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.orch_config_change), ShadowToast.getTextOfLatestToast());
        assertEquals("", AppPrefs.getString("AUTHURL", "x"));
    }

    @Test
    public void goodPasswordOpensMainScreenAndAutoLoginFollows() {
        LoginActivity login = customerStep("1001").get();
        login.rememberPassCheck.setChecked(true);
        logIn(login, "alice", "Secret#11");
        started(AppexMainActivity.class);
        assertTrue(orch.sessions.containsKey(AppPrefs.getString("TOKEN", "")));
        assertEquals("1", AppPrefs.getString("AUTOLOGIN", ""));

        // the next start logs in by itself
        Robolectric.buildActivity(LoginActivity.class).setup();
        started(AppexMainActivity.class);
        assertEquals(2, orch.sessions.size());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndClearsIt() {
        LoginActivity login = customerStep("1001").get();
        logIn(login, "alice", "nope");
        waitFor(() -> !login.usernameLoginButton.loading);
        assertEquals("Wrong username or password (1108)", ShadowToast.getTextOfLatestToast());
        assertEquals("", login.passwordEdit.getText().toString());
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() {
        LoginActivity login = customerStep("1001").get();
        int requests = orch.requests.size();
        logIn(login, "", "Secret#11");
        assertEquals(login.getString(R.string.emptypwdname_message), ShadowToast.getTextOfLatestToast());
        assertFalse(login.usernameLoginButton.loading);
        assertEquals(requests, orch.requests.size());
    }

    @Test
    public void needSignOutSignsTheStoredTokenOut() {
        LoginActivity login = customerStep("1001").get();
        logIn(login, "alice", "Secret#11");
        started(AppexMainActivity.class);
        Intent signOut = new Intent().putExtra("NeedSignOut", true);
        Robolectric.buildActivity(LoginActivity.class, signOut).setup();
        waitFor(() -> orch.sessions.isEmpty());
        assertEquals("", AppPrefs.getString("TOKEN", "x"));
    }

    @Test
    public void ssoLoginReturnsThroughTheDeepLink() throws Exception {
        ActivityController<LoginActivity> controller = customerStep("1001");
        LoginActivity login = controller.get();
        login.autoLoginCheck.setChecked(true);
        login.usernameTab.performClick();
        Intent browser = Steps.nextStartedOrWait();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(BaseLoginActivity.waitingSsoResult);
        // the browser: the identity provider page redirects back to the app
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        started(AppexMainActivity.class);
        assertEquals("1", AppPrefs.getString("OUTERAUTH", ""));
        assertEquals("carol", AppPrefs.getString("THIRD_PARTY_USER", ""));

        // the next start logs in again with the stored session token
        String token = AppPrefs.getString("TOKEN", "");
        Robolectric.buildActivity(LoginActivity.class).setup();
        started(AppexMainActivity.class);
        assertFalse(orch.sessions.containsKey(token));
        assertEquals(1, orch.sessions.size());
        assertEquals("1", AppPrefs.getString("OUTERAUTH", ""));
    }

    @Test
    public void ssoReturnWithAForeignStateIsRefused() {
        ActivityController<LoginActivity> controller = customerStep("1001");
        controller.get().usernameTab.performClick();
        Steps.nextStartedOrWait();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.dalraria://sso?code=0123456789abcdef0123456789abcdef&state=forged")));
        waitFor(() -> controller.get().getString(R.string.invalid_state_parameter).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", AppPrefs.getString("TOKEN", ""));
    }

    @Test
    public void dingTalkLoginReturnsWithTheAuthCode() {
        ActivityController<LoginActivity> controller = customerStep("1001");
        controller.get().customerTab.performClick();
        Intent list = started(DingListActivity.class);
        DingListActivity ding = Robolectric.buildActivity(DingListActivity.class, list).setup().get();
        View row = ding.adapter.getView(0, null, null);
        assertEquals("Dalra Operations", ((TextView) row.findViewById(R.id.auth_name)).getText().toString());
        row.findViewById(R.id.authNameContainer).performClick();
        Intent back = Steps.nextStartedOrWait();
        assertEquals(1, back.getIntExtra("DingLoginState", 0));
        controller.newIntent(back);
        started(AppexMainActivity.class);
        assertEquals("2", AppPrefs.getString("OUTERAUTH", ""));
        assertEquals("dave", AppPrefs.getString("THIRD_PARTY_USER", ""));
    }

    @Test
    public void unboundDeviceAppliesForBindingThenWaits() {
        LoginActivity login = customerStep("1001").get();
        logIn(login, "dan", "Secret#55");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DeviceBindDialog);
        DeviceBindDialog bind = (DeviceBindDialog) ShadowDialog.getLatestDialog();
        bind.applyButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BindResultDialog);
        assertEquals(login.getString(R.string.bind_device_success), dialogText());

        logIn(login, "dan", "Secret#55");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().equals(login.getString(R.string.bind_device_expired)));
    }

    @Test
    public void bindingWithoutSelfServiceCopiesTheDeviceInformation() {
        LoginActivity login = customerStep("1001").get();
        logIn(login, "ed", "Secret#66");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DeviceBindDialog);
        DeviceBindDialog bind = (DeviceBindDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.verification_support), bind.applyButton.getText().toString());
        bind.applyButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) login.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ed\n" + AppPrefs.getDeviceId(login) + "\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void tooOldClientGetsTheLowVersionDialog() {
        LoginActivity login = customerStep("1001").get();
        orch.data.addProperty("minVersion", "2.0");
        logIn(login, "alice", "Secret#11");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LowVersionDialog);
        assertFalse(login.usernameLoginButton.loading);
    }

    @Test
    public void newerVersionMarksTheMenuAndOffersTheUpgrade() {
        orch.data.getAsJsonObject("version").addProperty("newVersion", "1.1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.customerIdEdit.setText("1001");
        login.customerLoginButton.performClick();
        waitFor(() -> "1".equals(AppPrefs.getString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "")));
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(View.VISIBLE, login.customerLayout.getVisibility());
    }

    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content_msg)).getText().toString();
    }
}
