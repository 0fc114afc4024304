/*
 * When the dialog it is attached to closes, opens the main screen chosen by AppFlags.appexEnabled,
 * tags it with the "ChangePass" extra set to "1" and finishes the change-password activity.
 */
package app.account;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalraria.AppexMainActivity;
import com.dalraria.ChangePasswordActivity;
import com.dalraria.MainActivity;

public class ChangePwdDismissListener implements DialogInterface.OnDismissListener {
    public final ChangePasswordActivity activity;

    public ChangePwdDismissListener(ChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Intent intent = new Intent();
        // The application context supplies the class lookup, while the activity itself starts the
        // intent.
        if (AppFlags.appexEnabled) {
            intent.setClass(activity.getApplicationContext(), AppexMainActivity.class);
        } else {
            intent.setClass(activity.getApplicationContext(), MainActivity.class);
        }
        intent.putExtra("ChangePass", "1");
        activity.startActivity(intent);
        // Finishing after the start removes the change-password screen from the back stack.
        activity.finish();
    }
}
