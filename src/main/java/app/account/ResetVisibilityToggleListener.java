/*
 * Flips password visibility on the reset screen. It reads the current state through
 * ResetPasswordActivity.isPasswordVisible, sets the opposite with false as the second argument,
 * and refreshes the submit button.
 */
package app.account;

import android.view.View;

import com.dalraria.ResetPasswordActivity;

public class ResetVisibilityToggleListener implements View.OnClickListener {
    public final ResetPasswordActivity activity;

    public ResetVisibilityToggleListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (ResetPasswordActivity.isPasswordVisible(activity)) {
            activity.setPasswordVisible(false, false);
        } else {
            activity.setPasswordVisible(true, false);
        }
        activity.updateSubmitButton();
    }
}
