package app.account;

import com.dalraria.ChangePasswordActivity;

public class ConfirmPwdClearListener extends OldPwdClearListener {
    public ConfirmPwdClearListener(ChangePasswordActivity activity) {
        super(activity.confirmPwdEdit);
    }
}
