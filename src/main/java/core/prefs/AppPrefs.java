package core.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;
import android.util.TypedValue;

import com.dalraria.NetChangeReceiver;
import com.dalraria.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.account.util.Logger;
import app.callback.CompleteListener;

/** The app's stored settings and session (one SharedPreferences file), and small helpers around them. */
public final class AppPrefs {
    public static SharedPreferences prefs;
    public static Context appContext;
    public static int logMark = -1;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("dalraria", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public static Map<String, String> getLoginData() {
        HashMap<String, String> map = new HashMap<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            map.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return map;
    }

    public static void saveMap(Map<String, String> map) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> e : map.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        editor.commit();
    }

    /** Forgets the saved password, so the next start needs a manual login; with clearToken the session token too. */
    public static void setLoggedIn(boolean clearToken) {
        putString("PASSWORD", "");
        if (clearToken) {
            putString("TOKEN", "");
        }
    }

    public static String getDeviceId(Context context) {
        String id = getString("DEVICEID", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            putString("DEVICEID", id);
        }
        return id;
    }

    public static boolean isThirdPartyLogin() {
        String outerAuth = getString("OUTERAUTH", "0");
        return "1".equals(outerAuth) || "2".equals(outerAuth);
    }

    /** The upgrade dialog; a forced upgrade that is refused calls onForcedCancel. */
    public static Dialog createNotifyDialog(final Activity activity, boolean fromLogin, final boolean force, String description,
                                            String newVersion, final String downloadUrl, final CompleteListener onForcedCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.upgrade_title, newVersion))
                .setMessage(description)
                .setCancelable(!force)
                .setPositiveButton(R.string.upgrade_now, (dialog, which) -> {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                })
                .setNegativeButton(force ? R.string.upgrade_exit : R.string.upgrade_later, (dialog, which) -> {
                    if (force && onForcedCancel != null) {
                        onForcedCancel.onComplete();
                    }
                });
        return builder.create();
    }

    public static String ellipsize(String s, int max) {
        return s != null && s.length() > max ? s.substring(0, max) + "..." : s;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static String md5(String s) {
        if (s == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    /** A line speed in bits per second, e.g. "1.5 Mbps". */
    public static CharSequence formatSpeed(double bitsPerSecond) {
        return scale(bitsPerSecond, 1000, new String[]{"bps", "Kbps", "Mbps", "Gbps"});
    }

    /** A byte count, e.g. "2.3 MB". */
    public static CharSequence formatTraffic(double bytes) {
        return scale(bytes, 1024, new String[]{"B", "KB", "MB", "GB", "TB"});
    }

    public static String scale(double value, int step, String[] units) {
        int i = 0;
        while (value >= step && i < units.length - 1) {
            value /= step;
            i++;
        }
        return i == 0 ? String.format(Locale.US, "%.0f %s", value, units[i]) : String.format(Locale.US, "%.1f %s", value, units[i]);
    }

    /** Runs "dp -D cmd" against the running agent: (exit code, what it printed). */
    public static Pair<Integer, String> execAgentCommand(String cmd, Context context) {
        StringBuilder out = new StringBuilder();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{NetChangeReceiver.getDpExec(context), "-D", cmd});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
            return new Pair<>(process.waitFor(), out.toString());
        } catch (Exception e) {
            Logger.error("agent command " + cmd + " failed: " + e.getMessage());
            return new Pair<>(-1, out.toString());
        } finally {
            // also closes its streams
            if (process != null) {
                process.destroy();
            }
        }
    }

    /** The MTU of the active network (1500 when the system does not say). */
    public static int getMtu(Context context, boolean log) {
        int mtu = 0;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && Build.VERSION.SDK_INT >= 29) {
            LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
            if (lp != null) {
                mtu = lp.getMtu();
            }
        }
        if (mtu <= 0) {
            mtu = 1500;
        }
        if (log) {
            Logger.debug("network mtu " + mtu);
        }
        return mtu;
    }

    public static File diagnosisDir(Context context) {
        File dir = new File(context.getExternalFilesDir(null), "diagnosis");
        dir.mkdirs();
        return dir;
    }

    /** Writes what describes this device and session to the diagnosis folder. */
    public static void beginDiagnosis(Context context) {
        try (FileWriter writer = new FileWriter(new File(diagnosisDir(context), "device.txt"))) {
            writer.write("app=" + getAppVersion(context) + "\nandroid=" + Build.VERSION.SDK_INT + "\nmodel=" + Build.MODEL
                    + "\ndevice=" + getDeviceId(context) + "\ncustomer=" + getString("CUSTOMERID", "") + "\n");
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /** Marks where the captured part of the app log begins. */
    public static void startLogging(Context context) {
        logMark = Logger.getLogs().size();
    }

    /** Writes the app log captured since startLogging to the diagnosis folder. */
    public static void stopLogging(Context context) {
        List<String> logs = Logger.getLogs();
        int from = logMark < 0 || logMark > logs.size() ? 0 : logMark;
        writeLines(new File(diagnosisDir(context), "capture.log"), logs.subList(from, logs.size()), false);
        logMark = -1;
    }

    /** Copies the whole app log to the diagnosis folder. */
    public static void dumpLog(Context context, String fileName, boolean append) {
        writeLines(new File(diagnosisDir(context), fileName), Logger.getLogs(), append);
    }

    public static void writeLines(File file, List<String> lines, boolean append) {
        try (FileWriter writer = new FileWriter(file, append)) {
            for (String line : lines) {
                writer.write(line + "\n");
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public static void zipFolder(String folder, String zipPath) throws Exception {
        File[] files = new File(folder).listFiles();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.isFile()) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    try (FileInputStream in = new FileInputStream(file)) {
                        byte[] buf = new byte[8192];
                        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                            zip.write(buf, 0, n);
                        }
                    }
                    zip.closeEntry();
                }
            }
        }
    }
}
