/*
 * Applies a device-binding response to an open DeviceBindDialog. It re-enables the dialog's apply
 * button, records success when the code is 200, shows a toast for any failure and then dismisses
 * the dialog in every case. The failure text is chosen in this order: timeout, unknown host, 502,
 * the server's own content, and finally a formatted generic login error that carries the code.
 */
package app.account;

import android.app.Activity;
import android.text.TextUtils;

import com.dalraria.R;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;

import app.account.util.Logger;
import app.account.util.ToastHelper;

public class BindResultTask implements Runnable {
    public final DeviceBindDialog dialog;
    public final ResponseResult result;
    public final Activity activity;
    
    public BindResultTask(DeviceBindDialog dialog, ResponseResult result, Activity activity) {
        this.dialog = dialog;
        this.result = result;
        this.activity = activity;
    }
    @Override
    public void run() {
        Logger.debug("ApplyBinding resultDto:" + result);
        // Re-enabled first, so the button works again whether or not the request succeeded.
        dialog.applyButton.setClickable(true);
        int status = result.getCode();
        // Left on the dialog so code that runs after the dismiss below can read the outcome.
        dialog.bindSuccess = (status == 200);
        String resultMsg = result.getContent();
        if (!dialog.bindSuccess){
            if (status == AuthStatus.TIMEOUT.getValue()){
                ToastHelper.showDialogToast(dialog, R.string.timeout_error);
            } else if(status == AuthStatus.UNKNOWNHOST.getValue()){
                ToastHelper.showDialogToast(dialog, R.string.unknownhost_error);
            } else if (status == 502){
                ToastHelper.showDialogToast(dialog, R.string.server_error);
            } else if (!TextUtils.isEmpty(resultMsg)){
                ToastHelper.showDialogToast(dialog, resultMsg);
            } else {
                String msg = activity.getResources().getString(R.string.login_error);
                // The status is the first format argument and an empty string the second. For
                // example, status 403 with empty content shows the login_error text filled in with
                // 403.
                resultMsg = String.format(msg, Integer.valueOf(status), "");
                ToastHelper.showDialogToast(dialog, resultMsg);
            }
        }
        // Dismissed on failure as well as success, after any toast has been shown.
        dialog.dismiss();
    }
}
