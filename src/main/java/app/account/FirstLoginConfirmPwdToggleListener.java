package app.account;

import com.dalraria.FirstLoginCPActivity;

/** Shows or hides the confirm password. */
public class FirstLoginConfirmPwdToggleListener extends FirstLoginOldPwdToggleListener {
    public FirstLoginConfirmPwdToggleListener(FirstLoginCPActivity activity) {
        super(activity.confirmPwdEdit);
    }
}
