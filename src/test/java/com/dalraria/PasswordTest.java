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
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.account.MessageDialog;
import orchestrator.OrchestratorStandIn;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    static final String LONG = "x123456789x123456789x123456789x123456789x123456789x123456789x12345";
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

    String password(String user) {
        return orch.user("1001", user).get("password").getAsString();
    }

    /** Waits for the success dialog and closes it. */
    static void confirmSuccess(String message) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.tv_content_msg)).getText().toString());
        dialog.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void firstLoginChangeThenTheNewPasswordLogsIn() {
        logIn(login, "nina", "Secret#44");
        FirstLoginCPActivity change = Robolectric.buildActivity(FirstLoginCPActivity.class, started(FirstLoginCPActivity.class)).setup().get();
        assertEquals("Your password was set by an administrator; choose your own", change.reasonText.getText().toString());
        change.oldPwdEdit.setText("Secret#44");
        change.newPwdEdit.setText("Better#123");
        change.confirmPwdEdit.setText("Better#123");
        change.submitButton.performClick();
        confirmSuccess(change.getString(R.string.pwd_modify_successfully_str));
        assertTrue(shadowOf(change).getResultIntent().getBooleanExtra("firstLoginSuccess", false));
        assertEquals("Better#123", password("nina"));
        logIn(login, "nina", "Better#123");
        started(AppexMainActivity.class);
    }

    @Test
    public void changePasswordFromSettingsFollowsTheServedRules() {
        logIn(login, "alice", "Secret#11");
        started(AppexMainActivity.class);
        SettingTotalActivity settings = Robolectric.buildActivity(SettingTotalActivity.class).setup().get();
        settings.findViewById(R.id.setting_change_password).performClick();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, started(ChangePasswordActivity.class)).setup().get();
        waitFor(() -> change.submitButton.getVisibility() == View.VISIBLE);

        change.newPwdEdit.setText("short");
        assertEquals("Use at least 8 characters", change.newPwdError.getText().toString());
        change.newPwdEdit.setText("Secret#11");
        change.confirmPwdEdit.setText("Secret#1");
        assertEquals("The two passwords differ", change.confirmPwdError.getText().toString());
        change.confirmPwdEdit.setText("Secret#11");
        change.oldPwdEdit.setText("Secret#11");
        assertTrue(change.submitEnabled);
        change.submitButton.performClick();
        waitFor(() -> "The new password must differ from the current one".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.submitButton.loading);

        change.newPwdEdit.setText("Better#123");
        change.confirmPwdEdit.setText("Better#123");
        change.submitButton.performClick();
        confirmSuccess(change.getString(R.string.pwd_modify_successfully_str));
        assertTrue(started(AppexMainActivity.class).hasExtra("ChangePass"));
        assertEquals("Better#123", password("alice"));
    }

    @Test
    public void forgottenPasswordIsResetWithAnSmsCode() {
        login.forgetPasswordText.performClick();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, started(ResetPasswordActivity.class)).setup().get();
        reset.usernameEdit.setText("nobody");
        reset.findViewById(R.id.reset_send_code).performClick();
        waitFor(() -> "No such user".equals(ShadowToast.getTextOfLatestToast()));
        reset.usernameEdit.setText("nina");
        reset.findViewById(R.id.reset_send_code).performClick();
        waitFor(() -> "No phone number on record for this user".equals(ShadowToast.getTextOfLatestToast()));
        reset.usernameEdit.setText("alice");
        reset.findViewById(R.id.reset_send_code).performClick();
        waitFor(() -> orch.smsSent.containsKey("1001/alice"));
        reset.codeEdit.setText(orch.smsSent.get("1001/alice"));
        waitFor(() -> reset.hasPwdRule);
        reset.newPwdEdit.setText("nodigits!");
        assertEquals("Use at least one digit", reset.newPwdError.getText().toString());
        reset.newPwdEdit.setText("Fresh#2024");
        reset.confirmPwdEdit.setText("Fresh#2024");
        reset.submitButton.performClick();
        confirmSuccess(reset.getString(R.string.pwd_modify_successfully_str));
        assertTrue(started(LoginActivity.class).hasExtra("ChangePass"));
        assertEquals("Fresh#2024", password("alice"));
    }

    @Test
    public void withoutServedRulesFieldsAreCheckedForPresenceAndLength() {
        FirstLoginCPActivity change = Robolectric.buildActivity(FirstLoginCPActivity.class).setup().get();
        change.oldPwdEdit.setText("a");
        change.oldPwdEdit.setText("");
        assertEquals(change.getString(R.string.error_invalid_password_must_input), change.oldPwdError.getText().toString());
        change.oldPwdEdit.setText(LONG);
        assertEquals(change.getString(R.string.error_invalid_old_password), change.oldPwdError.getText().toString());
        change.newPwdEdit.setText(LONG);
        assertEquals(change.getString(R.string.error_invalid_newpassword_once_more), change.newPwdError.getText().toString());
        change.newPwdEdit.setText("Better#123");
        change.confirmPwdEdit.setText("Better#12");
        assertEquals(change.getString(R.string.cf_view_pwd_inconsistent), change.confirmPwdError.getText().toString());
        assertFalse(change.submitEnabled);
    }
}
