/*
 * Message dialog with a single confirm button that dismisses it. The resource-id constructor
 * resolves the string and delegates to the text constructor.
 */
package app.account;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalraria.R;

public class MessageDialog extends Dialog {
    public MessageDialog(Context context, int messageResId) {
        this(context, context.getString(messageResId));
    }

    public MessageDialog(Context context, CharSequence message) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.tip_dialog);
        TextView messageView = (TextView) findViewById(R.id.tv_content_msg);
        messageView.setText(message);
        Button okButton = (Button) findViewById(R.id.btn_confirm);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Touching outside does not close it, while Dialog's default cancelable setting still lets
        // the back key close it.
        setCanceledOnTouchOutside(false);
    }
}
