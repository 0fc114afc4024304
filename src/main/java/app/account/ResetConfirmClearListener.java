/*
 * Clears the confirm-password field of the reset-password screen when tapped, leaving the other
 * fields unchanged.
 */
package app.account;

import android.view.View;

import com.dalraria.ResetPasswordActivity;

public class ResetConfirmClearListener implements View.OnClickListener {
    public final ResetPasswordActivity activity;

    public ResetConfirmClearListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.confirmPwdEdit.setText("");
    }
}
