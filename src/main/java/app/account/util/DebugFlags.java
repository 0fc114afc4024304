package app.account.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalraria.enums.NetworkType;

public final class DebugFlags {
    public static NetworkType networkType;
    public static boolean hasTunnel;
    public static boolean networkAvailable = true;
    public static boolean verbose = false;

    /** Asks the system which network is active now. */
    public static NetworkType detectNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        NetworkType type;
        if (info == null || !info.isConnected()) {
            type = NetworkType.NONE;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = NetworkType.WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            type = NetworkType.MOBILE;
        } else {
            type = NetworkType.OTHER;
        }
        networkAvailable = type != NetworkType.NONE;
        return type;
    }

    /** The network type last detected (detected now the first time). */
    public static NetworkType getNetworkType(Context context) {
        if (networkType == null) {
            networkType = detectNetworkType(context);
        }
        return networkType;
    }
}
