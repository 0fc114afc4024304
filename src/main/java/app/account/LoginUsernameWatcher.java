/*
 * Watches the login username field and removes typed line breaks. After each edit, unless a login
 * is loading, it compares the customer id and username fields with their cached values. If either
 * differs while a real password is cached (non-empty and not "*****") and isLoggingIn is false, it
 * clears the password field and sets pendingAuth and isLoggingIn.
 */
package app.account;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.LoginActivity;

import core.prefs.AppPrefs;

public class LoginUsernameWatcher implements TextWatcher {
    public final LoginActivity activity;

    public LoginUsernameWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (activity.usernameLoginButton.loading) {
            return;
        }
        String cachedPwd = AppPrefs.getString("PASSWORD", "");
        String cachedCustomer = AppPrefs.getString("CUSTOMERIDSTR", "");
        String cachedUsername = AppPrefs.getString("USERNAME", "");
        if (!cachedPwd.isEmpty() && !cachedPwd.equals("*****")
                && !activity.isLoggingIn &&
                (!cachedCustomer.equals(activity.customerIdEdit.getText().toString())
                        || !cachedUsername.equals(activity.usernameEdit.getText().toString()))){
            activity.passwordEdit.setText("");
            activity.pendingAuth = true;
            // Setting isLoggingIn makes the clear happen once; later edits skip it until the flag
            // is reset elsewhere.
            activity.isLoggingIn = true;
        }
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        String textLine = activity.usernameEdit.getText().toString();
        if (textLine.contains("\n")) {
            // The setText call re-enters this watcher, and that pass finds no line break and
            // stops.
            activity.usernameEdit.setText(textLine.replace("\n", ""));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
}
