package app.account;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.FirstLoginCPActivity;

public class FirstLoginConfirmEditWatcher implements TextWatcher {
    public final FirstLoginCPActivity activity;

    public FirstLoginConfirmEditWatcher(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        activity.checkConfirmPassword();
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) { }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
}
