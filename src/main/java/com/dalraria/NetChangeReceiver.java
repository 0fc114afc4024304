/*
 * Reacts to connectivity broadcasts while a VPN session runs through a DpProcessRunner. Each
 * broadcast refreshes the cached network type and tunnel flag in DebugFlags and logs a notice when
 * the type changed. Only when a network is present and the session is connected does it compare
 * the DNS servers with the last known ones and the runner's MTU with the stored one. Each
 * difference is pushed by running the dp executable from getDpExec with a -D option on a new
 * thread after a 3-second wait. A failed DNS update sends INVALID_TOKEN to the runner, while a
 * failed MTU update leaves dpRunner.mtu unchanged.
 */
package com.dalraria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.account.util.DebugFlags;
import app.account.util.Logger;
import app.account.util.NetworkHelper;
import app.vpn.DpProcessRunner;
import core.prefs.AppPrefs;

import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.MessageValue;
import com.dalraria.enums.NetworkType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

public class NetChangeReceiver extends BroadcastReceiver {

    public final DpProcessRunner dpRunner;

    public NetChangeReceiver(DpProcessRunner dpRunner) {
        this.dpRunner = dpRunner;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // The action test ignores case, and every other broadcast action is ignored.
        if (action == null || !action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }
        Logger.debug("Receive network change notice");

        // Read before DebugFlags.networkType is replaced, so the change check below compares the
        // old type with the new one.
        NetworkType networkType = DebugFlags.getNetworkType(context);
        DebugFlags.networkType = DebugFlags.detectNetworkType(context);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            if (info != null) {
                // Updated only when a VPN NetworkInfo exists; otherwise the flag keeps its earlier
                // value.
                DebugFlags.hasTunnel = info.isConnectedOrConnecting();
                Logger.debug("Has tunnel interface "
                        + (DebugFlags.hasTunnel ? "true" : "false"));
            }
        }

        // A null new type counts as no change, so no notice is logged.
        boolean changed = DebugFlags.networkType != null && DebugFlags.networkType != networkType;
        if (changed) {
            // Only ordinals 0, 1 and 3 log a notice; any other type changes silently.
            switch (DebugFlags.networkType.ordinal()) {
                case 0:
                    Logger.notice(context.getString(2131755469));
                    break;
                case 1:
                    Logger.notice(context.getString(2131755468));
                    break;
                case 3:
                    Logger.notice(context.getString(2131755357));
                    break;
            }
        }

        // Read again after the cache update so the early returns below use the current type.
        networkType = DebugFlags.getNetworkType(context);
        if (networkType == null) {
            return;
        }
        if (networkType == NetworkType.NONE) {
            return;
        }
        // DNS and MTU updates are attempted only while the session reports CONNECTION.
        if (!ConnStatus.CONNECTION.equals(dpRunner.session.getConnStatus())) {
            return;
        }

        String currentDns = "";
        String[] lastDns = NetworkHelper.lastDnsServers;
        String[] dnsArr = NetworkHelper.getDnsServers(context);

        // Joins the servers with commas, e.g. ["a", "b"] gives "a,b"; an empty array leaves "".
        for (String dns : dnsArr) {
            currentDns = currentDns + dns + ",";
        }
        if (currentDns.endsWith(",")) {
            currentDns = currentDns.substring(0, currentDns.length() - 1);
        }
        // The anonymous thread below needs a final copy of the joined string.
        final String c = currentDns;

        // With no recorded baseline nothing is reset, and Arrays.equals is order-sensitive, so the
        // same servers in a new order count as a change.
        if (lastDns != null && !Arrays.equals(lastDns, dnsArr)) {
            Logger.notice(context.getString(R.string.dns_change_message, c));
            if (dpRunner != null) {
                new Thread() {
                    @Override
                    public void run() {
                        boolean status = false;
                        try {
                            String libPath = getDpExec(context);
                            String dnsRelay = dpRunner.buildDnsRelay(c);
                            if (dpRunner.service != null) {
                                dpRunner.service.beforeDnsReset();
                            }
                            String param = " -D dnsRelay=" + dnsRelay;
                            // The loop makes a single attempt; a zero exit stops it early.
                            for (int i = 1; i <= 1; ++i) {
                                // Waits 3 seconds before running the executable.
                                Thread.sleep(3000);
                                Process process = Runtime.getRuntime()
                                        .exec(libPath + param);

                                InputStreamReader out = new InputStreamReader(process.getInputStream());
                                InputStreamReader err = new InputStreamReader(process.getErrorStream());

                                BufferedReader stderr = new BufferedReader(err);
                                BufferedReader stdOut = new BufferedReader(out);

                                String s;
                                // Standard output is read to its end before standard error, and
                                // both streams are logged as errors.
                                while ((s = stdOut.readLine()) != null) {
                                    Logger.error(s);
                                }

                                while ((s = stderr.readLine()) != null) {
                                    Logger.error(s);
                                }

                                process.waitFor();
                                process.destroy();

                                // Only a zero exit code counts as success; any exception above
                                // also leaves status false and leads to INVALID_TOKEN.
                                status = (process.exitValue() == 0);
                                if (status) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("Reset DNS exception:" + e.getMessage());
                        }

                        if (!status) {
                            dpRunner.sendMessage(MessageValue.INVALID_TOKEN);
                        }
                    }
                }.start();
            }
        }

        if (dpRunner == null) {
            return;
        }

        int mtu = dpRunner.mtu;

        // An MTU of 0 on the runner skips the MTU comparison entirely.
        if (mtu == 0) {
            return;
        }

        // The stored MTU is compared with the runner's; any difference starts a background push of
        // the stored value.
        int mtuTmp = AppPrefs.getMtu(context, false);

        if (mtu != mtuTmp) {
            new Thread() {
                @Override
                public void run() {
                    Logger.notice(dpRunner.service.getString(R.string.mtu_notify));
                    try {
                        String libPath = getDpExec(context);
                        String param = " -D mtu=" + mtuTmp;

                        Thread.sleep(3000);
                        Process process = Runtime.getRuntime().exec(libPath + param);

                        InputStreamReader out = new InputStreamReader(process.getInputStream());
                        InputStreamReader err = new InputStreamReader(process.getErrorStream());

                        BufferedReader stderr = new BufferedReader(err);
                        BufferedReader stdOut = new BufferedReader(out);

                        String s;
                        while ((s = stdOut.readLine()) != null) {
                            Logger.error(s);
                        }

                        while ((s = stderr.readLine()) != null) {
                            Logger.error(s);
                        }

                        process.waitFor();
                        process.destroy();
                        // kept only once the agent took it, so that the next network change tries again
                        if (process.exitValue() == 0) {
                            dpRunner.mtu = mtuTmp;
                        }

                    } catch (Exception e) {
                        Logger.error("Reset MTU exception:" + e.getMessage());
                    }
                }
            }.start();
        }

    }

    // Path of the dp executable for the running Android version.
    public static String getDpExec(Context context) {
        String libPath;
        // From API 29 the executable is taken from the app's native library directory, and older
        // versions use a file named dp in the app files directory. Above API 33, libdp64.so is
        // preferred and libdp.so is used when it is absent; for example, API 34 without libdp64.so
        // falls back to libdp.so.
        if (Build.VERSION.SDK_INT >= 29) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (Build.VERSION.SDK_INT > 33) {
                libPath = applicationInfo.nativeLibraryDir + "/libdp64.so";
                if (!new File(libPath).exists()) {
                    Logger.debug("Use 32bit dp");
                    libPath = applicationInfo.nativeLibraryDir + "/libdp.so";
                }
            } else {
                libPath = applicationInfo.nativeLibraryDir + "/libdp.so";
            }
        } else {
            libPath = context.getFilesDir().getAbsolutePath() + "/dp";
        }
        return libPath;
    }
}
