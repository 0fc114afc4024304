package app.account;

import android.util.Pair;

import com.dalraria.DispatchActivity;
import com.dalraria.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.account.util.Logger;
import app.vpn.PingTask;
import app.vpn.TlsProbe;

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
            List<Pair<Boolean, String>> pings = new CopyOnWriteArrayList<>();
            List<Boolean> probes = new CopyOnWriteArrayList<>();
            CountDownLatch latch = new CountDownLatch(2);
            new Thread(new PingTask(input, latch, pings)).start();
            new Thread(new TlsProbe(input, latch, probes)).start();
            try {
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            boolean pingOk = !pings.isEmpty() && pings.get(0).first;
            boolean tlsOk = !probes.isEmpty() && probes.get(0);
            result = activity.getString(R.string.input_check_result, input,
                    activity.getString(pingOk ? R.string.check_ok : R.string.check_failed),
                    activity.getString(tlsOk ? R.string.check_ok : R.string.check_failed));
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
