package app.account;

import com.dalraria.DispatchActivity;
import com.dalraria.R;

import app.account.util.DiagnosisHelper;
import app.account.util.Logger;

/** Checks that the host the user typed answers a ping and a TLS handshake. */
public class InputCheckTask implements Runnable {
    public final DispatchActivity activity;
    public final String input;

    public InputCheckTask(DispatchActivity activity, String input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void run() {
        final String result;
        if (input.isEmpty() || input.startsWith("-") || input.contains(" ")) {
            result = activity.getString(R.string.input_check_invalid);
        } else {
            boolean[] answered = DiagnosisHelper.probe(input, true, true);
            result = activity.getString(R.string.input_check_result, input,
                    activity.getString(answered[0] ? R.string.check_ok : R.string.check_failed),
                    activity.getString(answered[1] ? R.string.check_ok : R.string.check_failed));
        }
        Logger.info(result);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.resultText.setText(result);
                activity.checkButton.setEnabled(true);
            }
        });
    }
}
