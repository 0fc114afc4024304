/*
 * When the dialog it is attached to closes, marks the user logged in, opens the login screen with
 * the "ChangePass" extra set to "1", and finishes the reset-password screen.
 */
package app.account;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalraria.LoginActivity;
import com.dalraria.ResetPasswordActivity;

import core.prefs.AppPrefs;

public class ResetPwdDismissListener implements DialogInterface.OnDismissListener {
    public final ResetPasswordActivity activity;

    public ResetPwdDismissListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        AppPrefs.setLoggedIn(true);
        Intent intent = new Intent();
        intent.putExtra("ChangePass", "1");
        intent.setClass(activity.getApplicationContext(), LoginActivity.class);
        // Started before finish so that the login screen replaces this one.
        activity.startActivity(intent);
        activity.finish();
    }
}
