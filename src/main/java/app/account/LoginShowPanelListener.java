/*
 * On tap, hides passwordAuthLayout and shows ssoLayout. It does nothing while
 * LoginActivity.isUiBusy reports the screen busy.
 */
package app.account;

import android.view.View;

import com.dalraria.LoginActivity;

public class LoginShowPanelListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginShowPanelListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (LoginActivity.isUiBusy(activity)) {
            return;
        }
        activity.passwordAuthLayout.setVisibility(View.GONE);
        activity.ssoLayout.setVisibility(View.VISIBLE);
    }
}
