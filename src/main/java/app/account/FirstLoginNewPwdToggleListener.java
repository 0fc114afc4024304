package app.account;

import com.dalraria.FirstLoginCPActivity;

/** Shows or hides the new password. */
public class FirstLoginNewPwdToggleListener extends FirstLoginOldPwdToggleListener {
    public FirstLoginNewPwdToggleListener(FirstLoginCPActivity activity) {
        super(activity.newPwdEdit);
    }
}
