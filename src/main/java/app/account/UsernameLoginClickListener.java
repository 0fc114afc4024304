package app.account;

import android.view.View;

import com.dalraria.LoginActivity;

import app.common.StringUtils;
import core.prefs.AppPrefs;

/** "Login" on the username step. */
public class UsernameLoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public UsernameLoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (LoginActivity.isUiBusy(activity)) {
            return;
        }
        activity.manualLogin = true;
        activity.setButtonEnabled("loginBtn", false);
        activity.login(AppPrefs.getString("CUSTOMERIDSTR", ""), activity.passwordEdit.getText().toString(),
                StringUtils.getText(activity.usernameEdit), AppPrefs.getString("AUTHURL", ""), AppPrefs.getString("TOKEN", ""));
    }
}
