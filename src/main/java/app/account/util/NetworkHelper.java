package app.account.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import java.net.InetAddress;
import java.util.List;

public final class NetworkHelper {
    public static String[] lastDnsServers;

    /** The DNS servers of the active network; remembered as lastDnsServers. */
    public static String[] getDnsServers(Context context) {
        String[] servers = new String[0];
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = cm == null ? null : cm.getLinkProperties(cm.getActiveNetwork());
        if (lp != null) {
            List<InetAddress> dns = lp.getDnsServers();
            servers = new String[dns.size()];
            for (int i = 0; i < servers.length; i++) {
                servers[i] = dns.get(i).getHostAddress();
            }
        }
        lastDnsServers = servers;
        return servers;
    }
}
