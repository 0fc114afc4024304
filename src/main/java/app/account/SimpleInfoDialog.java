/*
 * Shows the apply_info_dialog layout under the shared dialog theme, and its close icon dismisses
 * it. It leaves Dialog's cancel settings unchanged, so the back key can also close it.
 */
package app.account;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.dalraria.R;

public class SimpleInfoDialog extends Dialog {
    public SimpleInfoDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.apply_info_dialog);
        ImageButton closeButton = (ImageButton) findViewById(R.id.ib_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
