/*
 * Clears the new-password field of the reset-password screen when tapped, leaving the other fields
 * unchanged.
 */
package app.account;

import android.view.View;

import com.dalraria.ResetPasswordActivity;

public class ResetNewPwdClearListener implements View.OnClickListener {
    public final ResetPasswordActivity activity;

    public ResetNewPwdClearListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.newPwdEdit.setText("");
    }
}
