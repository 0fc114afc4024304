/*
 * Non-cancelable dialog that offers to bind this device to the user's account, showing the
 * username and the stored device id. With a null or empty token it offers support instead, and
 * apply only sets finishRequested and dismisses. Otherwise apply disables itself, derives a bind
 * URL from the saved auth URL and starts a BindRequestTask on a new thread with this dialog.
 * BindResultTask, which takes this dialog, later re-enables applyButton, writes bindSuccess and
 * dismisses. Later and close only dismiss.
 */
package app.account;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalraria.R;

import app.callback.AuthMarker;
import app.account.util.ApiClient;
import app.account.util.BindRequestTask;
import app.account.util.Logger;
import app.account.util.ToastHelper;
import core.prefs.AppPrefs;

public class DeviceBindDialog extends Dialog implements AuthMarker {
    /**
     * Public so BindResultTask can make it clickable again once a response is handled.
     */
    public final Button applyButton;
    /**
     * Set only when apply is pressed without a usable token; a dismiss through later or close
     * leaves it false.
     */
    public boolean finishRequested = false;
    /**
     * Written by BindResultTask: true only when the bind response code was 200.
     */
    public boolean bindSuccess = false;
    public final Context context;
    public DeviceBindDialog(final Context context, final String username, final String customerId,
                            final String token) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.bind_device_dialog);
        this.context = context;
        // This one flag switches the message, the button label and the action taken by apply.
        final boolean hasValidToken = token != null && !token.isEmpty();

        TextView usernameView = (TextView) findViewById(R.id.tv_title_username);
        TextView deviceIdView = (TextView) findViewById(R.id.tv_device_id);
        TextView messageView = (TextView) findViewById(R.id.tv_bind_msg);
        applyButton = (Button) findViewById(R.id.btn_apply);
        Button laterButton = (Button) findViewById(R.id.btn_later);
        ImageButton closeButton = (ImageButton) findViewById(R.id.ib_close);

        String messageText = context.getString(hasValidToken ?
                R.string.bind_device_available : R.string.bind_device_unavailable);
        // The same literal swap as in the other dialogs, applied to the resource text before
        // display.
        messageText = messageText.replace("LightWAN", "DalraRia");
        messageView.setText(messageText);

        String applyText = context.getString(hasValidToken ?
                R.string.verification_apply_bind : R.string.verification_support);
        applyButton.setText(applyText);

        String userText = context.getString(R.string.hint_username) + ":" + username;
        usernameView.setText(userText);

        final String deviceId = AppPrefs.getDeviceId(context);
        String deviceText = context.getString(R.string.me_device_id) + ":" + deviceId;
        deviceIdView.setText(deviceText);

        setCancelable(false);

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasValidToken) {
                    finishRequested = true;
                    dismiss();
                } else {
                    Logger.debug("Begin to apply device binding");
                    // Disabled while the request runs to block repeat submissions; BindResultTask
                    // makes it clickable again.
                    applyButton.setClickable(false);
                    applyButton.setBackgroundColor(context.getResources()
                            .getColor(R.color.bind_button_unclickable_bg));

                    String originalAuthUrl = AppPrefs.getString("AUTHURL", "");
                    // Without a saved auth URL there is nowhere to send the request, so an error
                    // toast is shown and the button is made clickable again.
                    if (originalAuthUrl == null || "".equals(originalAuthUrl)) {
                        ((ToastHelper) null).showDialogToast(DeviceBindDialog.this, R.string.error_orch_url_missed);
                        applyButton.setClickable(true);
                        return;
                    }
                    String bindurl = originalAuthUrl;
                    // Replaces the last path segment, so a/b/auth becomes a/b/binddevice. An auth
                    // URL with no slash is used unchanged.
                    int lastSlash = originalAuthUrl.lastIndexOf("/");
                    if (lastSlash != -1) {
                        // the bind endpoint sits beside the auth endpoint
                        bindurl = originalAuthUrl.substring(0, lastSlash) + "/binddevice";
                    }

                    ApiClient authManager = new ApiClient(getContext());
                    // The request runs on its own thread so the dialog's UI thread is not blocked;
                    // the task receives this dialog along with the request data.
                    new Thread(
                            new BindRequestTask(authManager, customerId, username, deviceId,
                                    bindurl, token, DeviceBindDialog.this))
                            .start();
                }
            }
        });
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
