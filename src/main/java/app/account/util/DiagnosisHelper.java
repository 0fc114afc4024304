package app.account.util;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.dalraria.entity.ResponseResult;

import app.callback.SettingsListener;
import app.vpn.PingTask;
import app.vpn.TlsProbe;
import core.prefs.AppPrefs;

/** Runs the network diagnosis (ping and TLS probe of the orchestrator, the session) and keeps the diagnosis folder. */
public final class DiagnosisHelper {
    public static DiagnosisState instance = new DiagnosisState();
    public static volatile boolean running;

    public static class DiagnosisState {
        public WeakReference<SettingsListener> activityRef = new WeakReference<>(null);
    }

    /** Creates the diagnosis folder, emptied of an earlier run. */
    public static void prepare(Context context) {
        File[] files = AppPrefs.diagnosisDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** True once the device description of a diagnosis run has been written. */
    public static boolean isFullDiagnosis(Context context) {
        return new File(AppPrefs.diagnosisDir(context), "device.txt").exists();
    }

    /** Pings and TLS-probes host side by side, each when asked: {ping answered, TLS handshake done}. */
    public static boolean[] probe(String host, boolean ping, boolean tls) {
        List<Pair<Boolean, String>> pings = new CopyOnWriteArrayList<>();
        List<Boolean> probes = new CopyOnWriteArrayList<>();
        CountDownLatch latch = new CountDownLatch((ping ? 1 : 0) + (tls ? 1 : 0));
        if (ping) {
            new Thread(new PingTask(host, latch, pings)).start();
        }
        if (tls) {
            new Thread(new TlsProbe(host, latch, probes)).start();
        }
        try {
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        if (!pings.isEmpty() && !pings.get(0).second.isEmpty()) {
            Logger.debug(pings.get(0).second);
        }
        return new boolean[]{!pings.isEmpty() && pings.get(0).first, !probes.isEmpty() && probes.get(0)};
    }

    public static void startDiagnosis(final Context context, final boolean ping, final boolean tls, SettingsListener listener) {
        instance.activityRef = new WeakReference<>(listener);
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String host = Uri.parse(AppPrefs.getString("AUTHURL", "")).getHost();
                boolean[] answered = probe(host, ping, tls);
                boolean pingOk = answered[0], tlsOk = answered[1];
                Logger.info("diagnosis " + host + ": ping " + (ping ? pingOk : "skipped") + ", tls " + (tls ? tlsOk : "skipped"));
                // the session, as the orchestrator sees it
                ResponseResult session = new ApiClient(context).heartbeat(AppPrefs.getString("TOKEN", ""), null);
                Logger.info("diagnosis: orchestrator answered " + session.getCode());
                running = false;
                SettingsListener settingsListener = instance.activityRef.get();
                if (settingsListener == null) {
                    return;
                }
                if (session.getCode() == 401) {
                    int reason = session.getInvalidReasonCode();
                    if (reason == 3) {
                        settingsListener.onForceOffline();
                    } else if (reason == 1) {
                        settingsListener.onChangePasswordRequired();
                    } else if (reason == 5) {
                        settingsListener.onRetry();
                    } else {
                        settingsListener.onCancel();
                    }
                } else {
                    settingsListener.onDiagnosisDone(pingOk, tlsOk);
                }
            }
        }).start();
    }
}
