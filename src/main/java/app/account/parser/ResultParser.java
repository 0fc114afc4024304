package app.account.parser;

import java.util.HashMap;
import java.util.Map;

import core.prefs.AppPrefs;

/** Reads the version-check answer: whether a newer version exists and whether to prompt for it now. */
public final class ResultParser {
    public static Map<String, Boolean> parse(String newVersion, boolean force) {
        HashMap<String, Boolean> result = new HashMap<>();
        boolean newer = newVersion != null && compareVersions(newVersion, AppPrefs.getAppVersion(AppPrefs.appContext)) > 0;
        result.put("ShowYellowDot", newer);
        // a forced upgrade always prompts; an optional one once per version
        boolean popup = newer && (force || !newVersion.equals(AppPrefs.getString("UPGRADE_PROMPTED", "")));
        if (popup) {
            AppPrefs.putString("UPGRADE_PROMPTED", newVersion);
        }
        result.put("PopupDlg", popup);
        return result;
    }

    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? parse(pa[i]) : 0, y = i < pb.length ? parse(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    public static int parse(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
