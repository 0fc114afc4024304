/*
 * When the dialog it is attached to closes, marks the user logged in, returns RESULT_OK with
 * "firstLoginSuccess" set to true, and finishes the first-login screen.
 */
package app.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalraria.FirstLoginCPActivity;

import core.prefs.AppPrefs;

public class FirstLoginDismissListener implements DialogInterface.OnDismissListener {
    public final FirstLoginCPActivity activity;

    public FirstLoginDismissListener(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        AppPrefs.setLoggedIn(true);
        Intent intent = new Intent();
        intent.putExtra("firstLoginSuccess", true);
        // The result is set before finish so that the caller receives it.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
