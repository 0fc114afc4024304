/*
 * Shows a non-cancelable dialog that reports how a device binding went. It picks the message from
 * the position of the BindResult value in its enum, and both the OK button and the close icon only
 * dismiss it.
 */
package app.account;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalraria.R;
import com.dalraria.enums.BindResult;

public class BindResultDialog extends Dialog {
    public BindResultDialog(Context context, BindResult bindResult) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.bind_result_dialog);
        TextView messageView = (TextView) findViewById(R.id.tv_content_msg);
        Button okButton = (Button) findViewById(R.id.btn_ok);
        ImageButton closeButton = (ImageButton) findViewById(R.id.ib_close);

        // The branch goes by ordinal position, so reordering the BindResult constants changes
        // which message appears. An ordinal above 3 sets no text, leaving whatever the layout
        // holds.
        int ordinal = bindResult.ordinal();
        if (ordinal == 0) {
            messageView.setText(R.string.bind_device_success);
        } else if (ordinal == 1) {
            messageView.setText(R.string.bind_device_error);
        } else if (ordinal == 2) {
            messageView.setText(R.string.bind_device_expired);
        } else if (ordinal == 3) {
            String source = getContext().getString(R.string.bind_device_pwd_changed);
            // The resource text is rewritten at display time, swapping the literal "LightWAN" for
            // "DalraRia" before it is shown.
            source = source.replace("LightWAN", "DalraRia");
            messageView.setText(source);
        }
        // The back key cannot close it; only the two buttons can.
        setCancelable(false);
        okButton.setOnClickListener(new View.OnClickListener() {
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
