package app.account;

import android.content.Context;
import android.view.View;

import com.dalraria.R;

/** The client is too old for the orchestrator; its button asks for the upgrade. */
public class LowVersionDialog extends MessageDialog {
    public boolean upgradeRequested;

    public LowVersionDialog(Context context, String message) {
        super(context, message);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upgradeRequested = true;
                dismiss();
            }
        });
    }
}
