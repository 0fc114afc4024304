package app.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.dalraria.R;
import com.dalraria.ChangePasswordActivity;
import com.dalraria.entity.FirstPwdRuleDto;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.common.StringUtils;

public class NewPwdWatcher implements TextWatcher {
    public final ChangePasswordActivity activity;

    public NewPwdWatcher(ChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) { }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }

    @Override
    public void afterTextChanged(Editable editable) {
        String newPassword = StringUtils.getText(activity.newPwdEdit);
        if (!TextUtils.isEmpty(newPassword)) {
            activity.newPwdClearButton.setVisibility(View.VISIBLE);
        } else {
            activity.newPwdClearButton.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(newPassword)) {
            activity.newPwdValid = false;
            activity.setNewPwdError(true, activity.getResources()
                    .getString(R.string.error_invalid_newpassword_must_input));
        } else {
            if (activity.rulesLoaded) {
                FirstPwdRuleDto ptItem;
                ArrayList<FirstPwdRuleDto> rules = activity.pwdRules.getRuleArr();
                for (int index = 0; index < rules.size(); index++) {
                    ptItem = rules.get(index);
                    boolean match = Pattern.matches(ptItem.getPwdRegularStr(), newPassword);
                    if (!match) {
                        activity.newPwdValid = false;
                        activity.setNewPwdError(true, ptItem.getClientName());
                        break;
                    } else {
                        activity.newPwdValid = true;
                        activity.setNewPwdError(false, "");
                    }
                }
            } else {
                boolean validInput = newPassword.length() <= 64;
                if (!validInput) {
                    activity.newPwdValid = false;
                    activity.setNewPwdError(true, activity.getResources()
                            .getString(R.string.error_invalid_newpassword_once_more));
                } else {
                    activity.newPwdValid = true;
                    activity.setNewPwdError(false, "");
                }
            }
            activity.checkConfirmPassword();
        }
        activity.updateSubmitButton();
    }
}
