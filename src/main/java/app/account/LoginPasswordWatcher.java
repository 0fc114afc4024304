/*
 * Watches the login password field. It strips typed line breaks and sets isLoggingIn when the
 * field becomes empty. After each edit, unless a login is loading, it sets pendingAuth when the
 * text differs from the cached password, except when the cache holds the mask value "*****".
 */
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
                !cachedPwd.equals(activity.passwordEdit.getText().toString())) {
            activity.pendingAuth = true;
        }
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        String textLine = activity.passwordEdit.getText().toString();
        if (textLine.contains("\n")) {
            // Calling setText from inside onTextChanged fires this watcher again; the second pass
            // finds no line break and stops.
            activity.passwordEdit.setText(textLine.replace("\n", ""));
        }
        if (activity.passwordEdit.getText().toString().isEmpty()) {
            activity.isLoggingIn = true;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
}
