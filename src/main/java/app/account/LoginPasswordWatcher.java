package app.account;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.LoginActivity;

import core.prefs.AppPrefs;

public class LoginPasswordWatcher implements TextWatcher {
    public final LoginActivity activity;

    public LoginPasswordWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (activity.usernameLoginButton.loading) {
            return;
        }
        String cachedPwd = AppPrefs.getString("PASSWORD", "");
        if (!cachedPwd.equals("*****") &&
                !cachedPwd.equals(activity.passwordInput.getText().toString())) {
            activity.pendingAuth = true;
        }
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        String textLine = activity.passwordInput.getText().toString();
        if (textLine.contains("\n")) {
            activity.passwordInput.setText(textLine.replace("\n", ""));
        }
        if (activity.passwordInput.getText().toString().isEmpty()) {
            activity.isLoggingIn = true;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
}
