package app.account;

import android.view.View;

import com.dalraria.LoginActivity;
import com.dalraria.enums.LoginUIStyle;

import core.prefs.AppPrefs;

/** Back from the username step to the customer step. */
public class BackClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public BackClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (LoginActivity.isUiBusy(activity)) {
            return;
        }
        AppPrefs.putString("METHOD_STR", "");
        activity.uiStyle = LoginUIStyle.CUSTOMER_UI;
        LoginActivity.applyAuthMethod(activity, null);
    }
}
