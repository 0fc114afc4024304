/*
 * A VpnService that opens the device tunnel interface, keeps itself in the foreground with a
 * notification, and passes connection status to a TunnelState handler. Bound clients reach the
 * service through RttBinder and call establishVpn. establishVpn fills a VpnService.Builder with
 * the inner addresses, route exclusions for resolved hosts, included routes, DNS servers and
 * per-app rules, then calls establish. controller and activity must be assigned before
 * establishVpn runs, because it polls controller.running and reads excludedDomains from activity.
 * A system revoke, or a binder call with the custom code, reports DISCONNECTION to the handler.
 */
package com.dalraria.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;


import app.account.AppFlags;
import app.account.util.Logger;
import app.tunnel.TunnelState;
import app.vpn.DpProcessRunner;
import app.vpn.TunnelManager;

import androidx.core.app.NotificationCompat;

import com.dalraria.AppexMainActivity;
import com.dalraria.BaseMainActivity;
import com.dalraria.MainActivity;
import com.dalraria.NetChangeReceiver;
import com.dalraria.R;
import com.dalraria.enums.ConnStatus;

import core.prefs.AppPrefs;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class RttService extends VpnService {
    /**
     * Returned from onBind, so every bound client gets this same binder and, through it, this
     * service instance.
     */
    public RttBinder binder = new RttBinder();
    /**
     * Only its running flag is read here; when that flag is false during route building,
     * establishVpn stops and returns null.
     */
    public TunnelManager controller;
    public DpProcessRunner dpRunner;
    public NotificationManager notificationManager;
    public NetChangeReceiver netChangeReceiver;
    /**
     * Cast to BaseMainActivity in establishVpn to read excludedDomains, and used by notifyStatus
     * to find its Handler.
     */
    public TunnelState activity;
    public Thread heartbeatThread;

    public void beforeDnsReset() {
    }

    /**
     * Returns the tunnel descriptor, or null when establish fails or throws, or when controller
     * stops running mid-build. allowByDefault chooses whether appList is an allow-list or a
     * deny-list. The endpoint lists become DNS servers, and also host routes when explicit route
     * lists are given.
     */
    public ParcelFileDescriptor establishVpn(List<String> appList
            , boolean allowByDefault
            , List<String> endpointsIpv4
            , List<String> endpointsIpv6
            , Integer overrideNet
            , List<String> routesIpv4
            , List<String> routesIpv6
            , String dalrariaInnerIP
            , String dalrariaInnerIPv6) {
        Builder builder = new Builder();
        builder.setSession("DalraRia");
        // The inner IPv4 address is a single host (/32); the IPv6 one is added as /128 only when
        // non-empty.
        builder.addAddress(dalrariaInnerIP, 32);
        if (dalrariaInnerIPv6 != null && !dalrariaInnerIPv6.isEmpty()) {
            builder.addAddress(dalrariaInnerIPv6, 128);
        }
        String routes4Str = "";
        String routes6Str = "";
        String originAuthUrl = AppPrefs.getString("AUTHURL", "");
        // Stays empty when no AUTHURL preference is saved.
        String serverDomain = "";
        // Keep only the host part of the auth URL
        if (!TextUtils.isEmpty(originAuthUrl)) {
            String authURL = originAuthUrl;
            if (originAuthUrl.contains("://")) {
                authURL = originAuthUrl.split("://")[1];
            }
            if (originAuthUrl.contains(":")) {
                authURL = authURL.split(":")[0];
            }
            if (originAuthUrl.contains("/")) {
                serverDomain = authURL.split("/")[0];
            } else {
                serverDomain = authURL;
            }
        }

        String excludeDomains = "";
        if (((BaseMainActivity) this.activity).excludedDomains != null) {
            excludeDomains = ((BaseMainActivity) this.activity).excludedDomains.toString();
        }
        // excludeRoute exists only from API 33, so on older devices the auth server and excluded
        // domains still go through the tunnel.
        if (Build.VERSION.SDK_INT >= 33) {
            Logger.debug(this.getString(R.string.text_exclude_server_ip, serverDomain));
            Logger.debug(this.getString(R.string.text_exclude_doamins, excludeDomains));
            ArrayList<String> errorDomains = new ArrayList<>();
            try {
                // A blocking DNS lookup; only an IPv4 result is excluded, as a /32. A failed
                // lookup is logged and collected in errorDomains, and building continues.
                InetAddress serverIp = InetAddress.getByName(serverDomain.trim());
                if (serverIp instanceof Inet4Address) {
                    builder.excludeRoute(new IpPrefix(serverIp, 32));
                } else {
                    Logger.debug("Ignore ipv6 addr");
                }
                Logger.debug(serverIp.toString());
            } catch (Exception e) {
                Logger.error(e.getMessage());
                errorDomains.add(serverDomain.trim());
            }
            List<String> domains = ((BaseMainActivity) this.activity).excludedDomains;
            for (String domain : domains != null ? domains : new ArrayList<String>()) {
                // Checked before each lookup so that a stop request during slow resolution ends
                // the build early with null.
                if (!this.controller.running) {
                    return null;
                }
                try {
                    InetAddress serverIp = InetAddress.getByName(domain.trim());
                    if (serverIp instanceof Inet4Address) {
                        builder.excludeRoute(new IpPrefix(serverIp, 32));
                    } else {
                        Logger.debug("Ignore ipv6 addr");
                    }
                    Logger.debug(serverIp.toString());
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                    errorDomains.add(domain.trim());
                }
            }
            if (errorDomains.size() > 0) {
                Logger.debug(this.getString(R.string.text_exclude_domain_fail, errorDomains.toString()));
            } else {
                Logger.debug(this.getString(R.string.text_exclude_domain_success));
            }
        }
        boolean allowIpv4 = routesIpv4 == null || routesIpv4.size() == 0;
        if (!allowIpv4) {
            for (String cidr : routesIpv4) {
                if (!this.controller.running) {
                    return null;
                }
                if (cidr.indexOf('/') != -1) {
                    String[] parts = cidr.split("/");
                    if (parts.length == 2) {
                        int mask = Integer.parseInt(parts[1]);
                        if (mask >= 0 && mask <= 32) {
                            builder.addRoute(parts[0].trim(), Integer.parseInt(parts[1]));
                        }
                    }
                } else {
                    builder.addRoute(cidr.trim(), 32);
                }
            }

            // Routes each IPv4 endpoint into the tunnel so DNS queries to it travel inside the
            // tunnel.
            for (String endpoint : endpointsIpv4) {
                builder.addRoute(endpoint, 32);
            }
        } else {
            builder.addRoute("0.0.0.0", 0);
        }
        // Unlike IPv4, only null skips this block. An empty list still adds the endpointsIpv6 host
        // routes, and no default IPv6 route is added in any case.
        boolean allowIpv6 = routesIpv6 == null;
        if (!allowIpv6) {
            for (String cidr : routesIpv6) {
                if (!this.controller.running) {
                    return null;
                }
                if (cidr.indexOf('/') != -1) {
                    String[] parts = cidr.split("/");
                    if (parts.length == 2) {
                        int mask = Integer.parseInt(parts[1]);
                        if (mask >= 0 && mask <= 128) {
                            // Invalid IPv6 routes are logged and skipped here, while an invalid
                            // IPv4 route thrown by addRoute leaves the method.
                            try {
                                builder.addRoute(parts[0].trim(), Integer.parseInt(parts[1]));
                            } catch (Exception ex) {
                                Logger.error(getString(R.string.text_add_ipv6_route_err) + " " + ex.getMessage() + " :" + cidr);
                            }
                        }
                    }
                } else {
                    builder.addRoute(cidr.trim(), 128);
                }
            }
            for (String endpoint : endpointsIpv6) {
                builder.addRoute(endpoint, 128);
            }
        }

        // Every endpoint becomes a DNS server, whichever routing mode was chosen.
        for (String ep : endpointsIpv4) {
            builder.addDnsServer(ep);
            Logger.info(getString(R.string.text_use_new_dns) + ep);
        }

        for (String ep : endpointsIpv6) {
            builder.addDnsServer(ep);
            Logger.info(getString(R.string.text_use_new_dns) + ep);
        }

        // The Builder accepts either allowed or disallowed applications, not both, so only one
        // loop runs. Packages that are not installed are logged and skipped.
        if (allowByDefault) {
            for (String pkg : appList) {
                try {
                    builder.addAllowedApplication(pkg);
                } catch (PackageManager.NameNotFoundException e2) {
                    Logger.error(getString(R.string.text_cant_allow_apponly) + pkg + " " + e2.getMessage());
                }
            }
        }
        if (!allowByDefault) {
            for (String pkg : appList) {
                try {
                    builder.addDisallowedApplication(pkg);
                } catch (PackageManager.NameNotFoundException e3) {
                    Logger.error(getString(R.string.text_cant_disallow_apponly) + pkg + " " + e3.getMessage());
                }
            }
        }
        // List texts are cut to 50 characters for logging only; the "...]" suffix restores the
        // closing bracket.
        String str = appList.toString();
        if (str.length() > 50) {
            str = str.substring(0, 50) + "...]";
        }
        if (routesIpv4 != null) {
            routes4Str = routesIpv4.toString();
        }
        if (routes4Str.length() > 50) {
            routes4Str = routes4Str.substring(0, 50) + "...]";
        }
        if (routesIpv6 != null) {
            routes6Str = routesIpv6.toString();
        }
        if (routes6Str.length() > 50) {
            routes6Str = routes6Str.substring(0, 50) + "...]";
        }
        if (allowByDefault) {
            Logger.info(getString(R.string.log_allowed_apps_only));
            Logger.info(getString(R.string.log_allowed_app) + str);
        } else {
            Logger.info(getString(R.string.log_disallowed_apps));
            Logger.info(getString(R.string.log_disallowed_app) + str);
        }
        if (allowIpv4) {
            Logger.info(getString(R.string.log_routes_default));
        } else {
            Logger.info(getString(R.string.log_routesipv4) + routes4Str);
        }
        // IPv6 routes are logged only when the list is non-empty, using the same label resource as
        // IPv4.
        if (!(routesIpv6 == null || routesIpv6.size() == 0)) {
            Logger.info(getString(R.string.log_routesipv4) + routes6Str);
        }
        try {
            // establish returns null when the app has not been granted VPN permission through
            // VpnService.prepare.
            ParcelFileDescriptor tunnel = builder.establish();
            if (tunnel == null) {
                Logger.error(getString(R.string.text_cant_create_tunnel));
            } else {
                Logger.info(getString(R.string.text_vpn_started));
            }
            return tunnel;
        } catch (Exception ex2) {
            Logger.error(getString(R.string.text_establish_tunnel_err) + ex2.getMessage());
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Sends the status code's integer as msg.what to the activity's handler. Nothing is sent when
     * activity or its handler is null.
     */
    public void notifyStatus(ConnStatus code) {
        Handler handler;
        if (this.activity != null) {
            handler = this.activity.getHandler();
            if (handler != null) {
                Message msg = new Message();
                msg.what = code.getInt();
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Called by the system when VPN permission is withdrawn, and also by RttBinder's custom
     * transaction; it reports DISCONNECTION before the base class handles the revoke.
     */
    @Override
    public void onRevoke() {
        Logger.info(getString(R.string.text_tunnel_be_closed));
        notifyStatus(ConnStatus.DISCONNECTION);
        super.onRevoke();
    }

    /**
     * Creates the "com.dalraria" channel once on API 26+, since the notification below posts to
     * that channel id. Tapping opens AppexMainActivity when AppFlags.appexEnabled is set,
     * otherwise MainActivity.
     */
    public final Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel;
            if (this.notificationManager.getNotificationChannel("com.dalraria") == null) {
                channel = new NotificationChannel("com.dalraria", "DalraRia", NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(false);
                this.notificationManager.createNotificationChannel(channel);
            }
        }

        Intent notificationIntent = AppFlags.appexEnabled ? new Intent(this, AppexMainActivity.class) : new Intent(this, MainActivity.class);
        PendingIntent contentIntent = null;
        // API 31+ requires an explicit mutability flag on PendingIntents, so FLAG_IMMUTABLE is
        // used there and no flags are used below.
        if (Build.VERSION.SDK_INT >= 31) {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.dalraria")
                .setContentText(getString(R.string.text_app_name) + " is running")
                .setSmallIcon(R.drawable.ic_status)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setShowWhen(false)
                .setContentIntent(contentIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return builder.build();
    }

    /**
     * Moves the service to the foreground as soon as it is created, using a fixed notification id.
     * The data-sync foreground type is passed only on API 29+, where that overload exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager)this.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 29) {
            this.startForeground(1907152476, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            this.startForeground(1907152476, buildNotification());
        }
    }

    /**
     * Local binder whose getService hands bound clients a direct reference to the running service.
     */
    public class RttBinder extends Binder {
        public RttService getService() {
            return RttService.this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
            // Custom transaction code that revokes the tunnel
            if (code == 16777215) {
                // Returns true without calling super, so the base Binder never sees this code;
                // every other code falls through to the default handling.
                onRevoke();
                return true;
            }
            return super.onTransact(code, data, reply, flag);
        }
    }
}
