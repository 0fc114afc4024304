package app.tunnel;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.IBinder;

import app.account.util.Logger;
import app.vpn.DpProcessRunner;
import app.vpn.HeartbeatTask;
import app.vpn.TunnelManager;

import com.dalraria.NetChangeReceiver;
import com.dalraria.R;
import com.dalraria.enums.ConnStatus;
import com.dalraria.service.RttService;

import java.io.File;
import java.io.IOException;

public class RttServiceConnection implements ServiceConnection {
    public final Context context;
    public final Class<? extends Service> serviceClass;
    public RttService service;
    public final TunnelState listener;

    public boolean bound = false;
    public boolean connected = false;

    public RttServiceConnection(Context context, Class<? extends Service> serviceClass,
                                TunnelState listener) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.listener = listener;
    }

    public void startAgent() {
        if (!this.bound) {
            this.bound = true;
            Intent serviceIntent = new Intent(this.context, this.serviceClass);
            this.context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        }
    }

    public void stopAgent() {
        boolean pending = bound;
        bound = false;
        if (connected) {
            RttService service = this.service;
            if (service != null) {
                TunnelManager tunnelManager = service.controller;
                if (tunnelManager != null) {
                    tunnelManager.running = false;
                    Logger.info(tunnelManager.vpnService.getString(2131755119));
                    TunnelManager.lastSampleTime = 0L;
                    LocalSocket socket = tunnelManager.socket;
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }
                    LocalServerSocket serverSocket = tunnelManager.serverSocket;
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }
                }
                DpProcessRunner dpRunner = service.dpRunner;
                if (dpRunner != null) {
                    try {
                        Logger.info(dpRunner.service.getString(2131755463));
                        String dpPath;
                        if (Build.VERSION.SDK_INT >= 29) {
                            ApplicationInfo applicationInfo = dpRunner.service.getApplicationInfo();
                            if (Build.VERSION.SDK_INT > 33) {
                                dpPath = applicationInfo.nativeLibraryDir + "/libdp64.so";
                                if (!new File(dpPath).exists()) {
                                    Logger.debug("Use 32bit dp");
                                    dpPath = applicationInfo.nativeLibraryDir + "/libdp.so";
                                }
                            } else {
                                dpPath = applicationInfo.nativeLibraryDir + "/libdp.so";
                            }
                        } else {
                            dpPath = dpRunner.service.getFilesDir().getAbsolutePath() + "/dp";
                        }
                        Logger.debug(dpPath + " -D quit");
                        Runtime.getRuntime().exec(dpPath + " -D quit");
                    } catch (Exception e) {
                        Logger.error(dpRunner.service.getString(2131755464) + e.getMessage());
                    }
                }
                if (service.netChangeReceiver != null) {
                    service.unregisterReceiver(service.netChangeReceiver);
                }
                Thread heartbeatThread = service.heartbeatThread;
                if (heartbeatThread != null) {
                    heartbeatThread.interrupt();
                }
                this.service.stopForeground(true);
            }
            this.context.unbindService(this);
            Logger.info(this.context.getString(R.string.succ_unbind_vpn_service));
            connected = false;
        } else {
            if (pending) {
                // asked for, or lost its service: release the binding so that no later connection starts the tunnel
                this.context.unbindService(this);
            }
            Logger.debug("unbound service");
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        boolean serviceStarted = false;
        this.bound = false;
        this.connected = true;
        RttService.RttBinder binder = (RttService.RttBinder) iBinder;
        RttService service = binder.getService();
        this.service = service;
        TunnelState listener = this.listener;
        service.activity = listener;
        Logger.info(service.getString(2131755460));
        TunnelManager tunnelManager = new TunnelManager(service, listener);
        service.controller = tunnelManager;
        String socketPath = tunnelManager.vpnService.getFilesDir().getAbsolutePath() + "/mgmtsocket";
        tunnelManager.socket = new LocalSocket();
        // Retry binding the management socket a limited number of times
        for (int attempts = 8; attempts > 0 && !tunnelManager.socket.isBound(); attempts--) {
            try {
                tunnelManager.socket.bind(new LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
            } catch (IOException e) {
                Logger.error(tunnelManager.vpnService.getString(2131755273) + e.getMessage());
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException ignored) {}
            }
        }
        boolean socketReady;
        try {
            tunnelManager.serverSocket = new LocalServerSocket(tunnelManager.socket.getFileDescriptor());
            tunnelManager.running = true;
            Logger.info(tunnelManager.vpnService.getString(2131755459));
            socketReady = true;
        } catch (Exception e) {
            Logger.error(tunnelManager.vpnService.getString(2131755446) + e.getMessage());
            socketReady = false;
        }
        if (socketReady) {
            Thread socketThread = new Thread(service.controller);
            socketThread.setName("localSocket");
            socketThread.start();
            service.dpRunner = new DpProcessRunner(service, listener);
            Thread dpThread = new Thread(service.dpRunner);
            dpThread.setName("dp");
            dpThread.start();
            HeartbeatTask heartbeatTask = new HeartbeatTask(listener, service.getApplicationContext());
            (service.heartbeatThread = new Thread(heartbeatTask)).setName("heartbeat");
            service.registerReceiver(service.netChangeReceiver = new NetChangeReceiver(service.dpRunner),
                    new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            serviceStarted = true;
        }
        if (!serviceStarted) {
            this.service.notifyStatus(ConnStatus.DISCONNECTION);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // a binding that lost its service stands until stopAgent releases it; Android connects it again when the service restarts
        this.bound = this.connected;
        this.connected = false;
        this.service = null;
        Logger.info(this.context.getString(R.string.disc_unbind_vpn_service));
    }
}
