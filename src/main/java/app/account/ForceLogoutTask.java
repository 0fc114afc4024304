/*
 * Replaces any open dialog on the host main activity with a centred message dialog. When that
 * dialog is dismissed, it opens the main screen chosen by AppFlags.appexEnabled with the
 * "OrchForceLogout" extra set to "1". Message type 1 selects the password-changed text with its
 * "LightWAN" literal swapped, type 2 selects the account-modified text, and any other value leaves
 * the message blank.
 */
package app.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;

import com.dalraria.AppexMainActivity;
import com.dalraria.BaseMainActivity;
import com.dalraria.MainActivity;
import com.dalraria.R;

import app.account.util.Logger;

public class ForceLogoutTask implements Runnable {
    public final BaseMainActivity host;
    public final int messageType;
    public final Activity activity;

    public ForceLogoutTask(BaseMainActivity host, int msgType, Activity activity) {
        this.host = host;
        this.messageType = msgType;
        this.activity = activity;
    }

    @Override
    public void run() {
        // host.dialog holds one dialog at a time, so a visible one is closed before it is
        // replaced.
        if (host.dialog != null && host.dialog.isShowing()) {
            host.dialog.dismiss();
        }
        String message;
        if (messageType == 1) {
            message = host.getResources().getString(R.string.pwd_change_force_quit).replace("LightWAN", "DalraRia");
        } else if (messageType == 2) {
            message = host.getResources().getString(R.string.account_mod_force_quit);
        } else {
            message = "";
        }
        host.dialog = new MessageDialog(activity, message);
        Window window = host.dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Width is 85% of the screen width and height is three fifths of that width. On a
            // 1080-pixel-wide screen that gives 918 by 550, because 918 * 3 / 5 truncates to 550.
            params.width = (int) (host.getResources().getDisplayMetrics().widthPixels * 0.85);
            params.height = params.width * 3 / 5;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);
        }
        // Show is skipped for a finishing activity, and a BadTokenException is logged instead of
        // crashing the app.
        if (!activity.isFinishing()) {
            try { 
                host.dialog.show();
            } catch (BadTokenException e) {
                Logger.error(host.getString(R.string.dialog_show_fail) + e.getMessage());
            }
        }
        // The listener is attached after show, and also when show was skipped or failed. It acts
        // only when the dialog is later dismissed.
        host.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Logger.info(host.getString(R.string.backto_login_page));
                Intent intent = new Intent();
                if (AppFlags.appexEnabled) {
                    intent.setClass(host.getApplicationContext(), AppexMainActivity.class);
                } else {
                    intent.setClass(host.getApplicationContext(), MainActivity.class);
                }
                intent.putExtra("OrchForceLogout", "1");
                host.startActivity(intent);
                // The host is finished only when the passed activity is not a BaseMainActivity.
                if (!(activity instanceof BaseMainActivity)) {
                    host.finish();
                }
            }
        });
    }
}
