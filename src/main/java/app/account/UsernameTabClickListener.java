package app.account;

import android.view.View;

import com.dalraria.LoginActivity;
import com.dalraria.enums.LoginUIStyle;

import core.prefs.AppPrefs;

/** The SSO item: sign in through the customer's identity provider in the browser. */
public class UsernameTabClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public UsernameTabClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (LoginActivity.isUiBusy(activity)) {
            return;
        }
        activity.usernameTab.setSelected(true);
        activity.uiStyle = LoginUIStyle.SSO;
        activity.doLogin(AppPrefs.getString("CUSTOMERIDSTR", ""), "", "", AppPrefs.getString("AUTHURL", ""), "", null);
    }
}
