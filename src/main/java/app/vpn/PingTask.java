/*
 * Runs the system ping binary with three echo requests against one host and records whether it
 * exited with status 0, along with its combined output. Rejected input and caught I/O or interrupt
 * failures record false with empty text. The latch is counted down in finally, so a caller sharing
 * one latch and list across several tasks can await them all and then read the results.
 */
package app.vpn;

import android.util.Pair;

import app.account.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PingTask implements Runnable {
    public final CountDownLatch latch;
    public final String host;
    public final List<Pair<Boolean, String>> results;

    public PingTask(String host, CountDownLatch latch, List<Pair<Boolean, String>> results) {
        this.host = host;
        this.latch = latch;
        this.results = results;
    }

    @Override
    public void run() {
        StringBuilder rawOutput = new StringBuilder();

        try {
            // A host starting with a dash is refused so ping cannot read it as an option.
            if (host == null || host.trim().startsWith("-")) {
                results.add(new Pair<>(false, ""));
                return;
            }
            Runtime runtime = Runtime.getRuntime();
            Process proc = runtime.exec(new String[]{"/system/bin/ping", "-c", "3", host.trim()});

            InputStream err = proc.getErrorStream();
            BufferedReader ir = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            BufferedReader ie = new BufferedReader(new InputStreamReader(err));

            String line;
            // Standard output is read to its end before standard error, so ping's normal output
            // comes first in the combined text.
            while ((line = ir.readLine()) != null) {
                rawOutput.append(line).append("\n");
            }

            while ((line = ie.readLine()) != null) {
                rawOutput.append(line).append("\n");
            }

            int exitValue = proc.waitFor();
            results.add(new Pair<>(exitValue == 0, rawOutput.toString()));
        } catch (InterruptedException | IOException e) {
            Logger.error(e.getMessage());

            results.add(new Pair<>(false, ""));
        } finally {
            latch.countDown();
        }
    }
}
