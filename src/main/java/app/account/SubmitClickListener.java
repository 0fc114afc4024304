package app.account;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalraria.ChangePasswordActivity;
import com.dalraria.R;

import java.util.HashMap;

import app.account.util.Logger;
import app.account.util.ToastHelper;
import app.common.StringUtils;
import core.prefs.AppPrefs;

public class SubmitClickListener implements View.OnClickListener {
    public final ChangePasswordActivity activity;

    public SubmitClickListener(ChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.submitButton.loading) {
            return;
        }
        activity.submitButton.startLoading();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null && imm != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        String oldPassword = StringUtils.getText(activity.oldPwdEdit);
        String newPassword = StringUtils.getText(activity.newPwdEdit);
        if (!activity.submitEnabled) {
            activity.submitButton.stopLoading();
            Logger.debug("the change-password button is not clickable");
            return;
        }
        String token = "";
        String authUrl = "";
        String customerId = "";
        HashMap<String, String> paramsMap = (HashMap<String, String>) AppPrefs.getLoginData();
        if (paramsMap.containsKey("TOKEN")) {
            token = paramsMap.get("TOKEN");
        }
        if (paramsMap.containsKey("AUTHURL")) {
            authUrl = paramsMap.get("AUTHURL");
        }
        if (paramsMap.containsKey("CUSTOMERID")) {
            customerId = paramsMap.get("CUSTOMERID");
        }
        if ("".equals(token) || "".equals(authUrl) ||  "".equals(customerId)) {
            ToastHelper.showToast(this.activity, R.string.error_orch_url_missed);
            activity.submitButton.stopLoading();
            return;
        }
        String changePwdUrl = authUrl;
        String CHANGEPWD_API = "resetpassword";
        int lastSlash = authUrl.lastIndexOf("/");
        if (lastSlash != -1) {
            // the change-password endpoint sits beside the auth endpoint
            changePwdUrl = authUrl.substring(0, lastSlash) + "/" + CHANGEPWD_API;
        }

        Logger.debug("change-password ui req");

        activity.pwdService.resetPassword(changePwdUrl, oldPassword, newPassword, token, customerId,
                activity);
    }
}
