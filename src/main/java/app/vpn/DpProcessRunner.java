package app.vpn;

import android.os.Handler;
import android.os.Message;

import com.dalraria.NetChangeReceiver;
import com.dalraria.enums.MessageValue;
import com.dalraria.service.RttService;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import app.account.util.Logger;
import app.tunnel.TunnelState;
import core.prefs.AppPrefs;

/** Starts the data-plane agent (dp) and copies what it prints into the log until it exits. */
public class DpProcessRunner implements Runnable {
    public final RttService service;
    public final TunnelState session;
    public int mtu;

    public DpProcessRunner(RttService service, TunnelState session) {
        this.service = service;
        this.session = session;
    }

    /** The value of "dp -D dnsRelay=": the comma-separated DNS servers without blanks. */
    public String buildDnsRelay(String dnsServers) {
        StringBuilder relay = new StringBuilder();
        for (String dns : dnsServers.split(",")) {
            if (!dns.trim().isEmpty()) {
                relay.append(relay.length() == 0 ? "" : ",").append(dns.trim());
            }
        }
        return relay.toString();
    }

    public void sendMessage(MessageValue value) {
        Handler handler = session.getHandler();
        if (handler != null) {
            Message msg = new Message();
            msg.what = value.getValue();
            handler.sendMessage(msg);
        }
    }

    @Override
    public void run() {
        mtu = AppPrefs.getMtu(service, false);
        String dir = service.getFilesDir().getAbsolutePath();
        String[] cmd = {NetChangeReceiver.getDpExec(service), "-c", dir + "/cpeagent.conf", "-s", dir + "/mgmtsocket", "-m", String.valueOf(mtu)};
        Process process = null;
        try {
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = out.readLine()) != null) {
                Logger.debug("dp: " + line);
            }
            Logger.info("dp exited with " + process.waitFor());
        } catch (Exception e) {
            Logger.error("dp start failed: " + e.getMessage());
        } finally {
            // also closes its output
            if (process != null) {
                process.destroy();
            }
        }
    }
}
