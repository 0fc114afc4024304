package app.account;

import android.content.Intent;
import android.view.View;

import com.dalraria.LoginActivity;
import com.dalraria.ResetPasswordActivity;

public class ForgetPasswordClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public ForgetPasswordClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (LoginActivity.isUiBusy(activity)) {
            return;
        }
        activity.startActivity(new Intent(activity, ResetPasswordActivity.class));
    }
}
