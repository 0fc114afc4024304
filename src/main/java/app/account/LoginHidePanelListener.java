/*
 * On tap, shows passwordAuthLayout and hides ssoLayout. It does nothing while
 * LoginActivity.isUiBusy reports the screen busy.
 */
package app.account;

import android.view.View;

import com.dalraria.LoginActivity;

public class LoginHidePanelListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginHidePanelListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (LoginActivity.isUiBusy(activity)) {
            return;
        }
        activity.passwordAuthLayout.setVisibility(View.VISIBLE);
        activity.ssoLayout.setVisibility(View.GONE);
    }
}
