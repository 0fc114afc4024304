package app.account;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.dalraria.OtpCodeVerify;
import com.dalraria.enums.BindResult;

public class ClipboardDismissListener implements DialogInterface.OnDismissListener {
    public final OtpCodeVerify verifier;
    public final String titleText;
    public final String messageText;

    public ClipboardDismissListener(OtpCodeVerify verifier, String titleText, String messageText) {
        this.verifier = verifier;
        this.titleText = titleText;
        this.messageText = messageText;
    }

    public void onDismiss(DialogInterface dialog) {
        DeviceBindDialog deviceBindDialog = (DeviceBindDialog) dialog;
        if (deviceBindDialog.finishRequested) {
            ClipboardManager clipboard = (ClipboardManager) verifier.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("Label", titleText + "\n" + messageText + "\n");
                clipboard.setPrimaryClip(clip);
            }
        } else if (deviceBindDialog.bindSuccess) {
            OtpCodeVerify.showBindResultDialog(verifier, BindResult.APPLY_SUCCESS);
        }
    }
}
