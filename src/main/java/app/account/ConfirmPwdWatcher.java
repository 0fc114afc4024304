package app.account;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.ChangePasswordActivity;

public class ConfirmPwdWatcher implements TextWatcher {
    public final ChangePasswordActivity activity;

    public ConfirmPwdWatcher(ChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        ChangePasswordActivity.onConfirmInputChanged(activity);
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) { }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
}
