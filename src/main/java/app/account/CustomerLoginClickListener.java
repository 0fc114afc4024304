package app.account;

import android.view.View;

import com.dalraria.LoginActivity;

import app.common.StringUtils;
import core.prefs.AppPrefs;

/** "Continue" on the customer step: looks the customer up. */
public class CustomerLoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public CustomerLoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (LoginActivity.isUiBusy(activity)) {
            return;
        }
        activity.manualLogin = true;
        activity.setButtonEnabled("continueBtn", false);
        activity.doLogin(StringUtils.getText(activity.customerIdEdit), "", "", "", AppPrefs.getString("TOKEN", ""), null);
    }
}
