package app.account;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.LoginActivity;

import core.prefs.AppPrefs;

public class CustomerIdWatcher implements TextWatcher {
    public final LoginActivity activity;

    public CustomerIdWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (!AppPrefs.getString("CUSTOMERIDSTR", "").equals(activity.customerIdEdit.getText().toString())) {
            activity.pendingAuth = true;
        }
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        String textLine = activity.customerIdEdit.getText().toString();
        if (textLine.contains("\n")) {
            activity.customerIdEdit.setText(textLine.replace("\n", ""));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
}
