package app.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.dalraria.ChangePasswordActivity;
import com.dalraria.R;

import app.common.StringUtils;

public class OldPwdWatcher implements TextWatcher {
    public final ChangePasswordActivity activity;

    public OldPwdWatcher(ChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) { }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }

    @Override
    public void afterTextChanged(Editable editable) {
        String oldPassword = StringUtils.getText(activity.oldPwdEdit);
        if (!TextUtils.isEmpty(oldPassword)) {
            activity.oldPwdClearButton.setVisibility(View.VISIBLE);
        } else {
            activity.oldPwdClearButton.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(oldPassword)) {
            activity.oldPwdValid = false;
            activity.setOldPwdError(true, activity.getResources()
                    .getString(R.string.error_invalid_password_must_input));
        } else {
            boolean validInput = oldPassword.length() <= 64;
            if (!validInput) {
                activity.oldPwdValid = false;
                activity.setOldPwdError(true, activity.getResources()
                        .getString(R.string.error_invalid_old_password));
            } else {
                activity.oldPwdValid = true;
                activity.setOldPwdError(false, "");
            }
        }
        activity.updateSubmitButton();
    }
}
