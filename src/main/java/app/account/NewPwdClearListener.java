package app.account;

import com.dalraria.ChangePasswordActivity;

public class NewPwdClearListener extends OldPwdClearListener {
    public NewPwdClearListener(ChangePasswordActivity activity) {
        super(activity.newPwdEdit);
    }
}
